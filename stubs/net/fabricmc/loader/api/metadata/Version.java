// Stand-in for Fabric Loader's Version (Fabric is not available here): a mod's version.
package net.fabricmc.loader.api.metadata;

public interface Version {
    String getFriendlyString();
}
