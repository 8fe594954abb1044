// Stand-in for Fabric Loader's ModMetadata (Fabric is not available here): a mod's id and version from its fabric.mod.json.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
