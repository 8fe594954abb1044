/*
 * Runs a two-pane social screen: a scrollable sidebar of friends and groups on the left, and the
 * selected conversation on the right with sending, invites, joining and embedded media. Results
 * from the social service arrive as futures and are written into fields such as friends, groups
 * and chatMessages on the client thread through minecraft.execute; rebuildWidgets then recreates
 * the buttons from that state. Each render pass lays out message bubbles and records link, invite
 * and video hitboxes, which the next mouse handlers read. Outgoing messages show at once as local
 * pending echoes and are dropped when a fetched message list holds the same server id. Media and
 * skins download off-thread, are cached by key and are registered as textures back on the client
 * thread, with placeholders and default skins drawn until then.
 */
package px86.friendmod.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.glfw.GLFW;
import org.w3c.dom.Node;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModSocialScreen extends Screen {
    /**
     * Number of tick() calls between full reloads; at the client's usual 20 ticks per second this
     * is about five seconds, and the counter resets each time it fires.
     */
    private static final int AUTO_REFRESH_TICKS = 100;
    /**
     * X of the pane divider; sidebar buttons start at x 12 and are 144 wide, ending at 156, which
     * leaves room for the friend scrollbar track drawn between x 158 and 164.
     */
    private static final int LEFT_PANE_WIDTH = 168;
    /**
     * Vertical step between sidebar rows; buttons are 20 high, so 4 pixels separate rows, and
     * friendListVisibleRows divides the list height by this value.
     */
    private static final int FRIEND_ROW_HEIGHT = 24;
    private static final float SIDEBAR_TITLE_SCALE = 1.2F;
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_BUBBLE_PADDING = 6;
    private static final int CHAT_BUBBLE_SPACING = 8;
    /**
     * Vertical step per wrapped text line, used both to size bubbles in buildBubbleLayout and to
     * place lines and link hitboxes when drawing, so the two stay aligned.
     */
    private static final int CHAT_LINE_HEIGHT = 10;
    private static final int CHAT_HEAD_SIZE = 14;
    private static final int CHAT_HEAD_GAP = 4;
    private static final int CHAT_HEAD_TIME_GAP = 2;
    /**
     * Timestamps above chat heads are drawn at half size; their positions are divided by this
     * scale after pushScale so they land at the intended unscaled coordinates.
     */
    private static final float CHAT_HEAD_TIME_SCALE = 0.5F;
    private static final int CHAT_MEDIA_GAP = 6;
    private static final int CHAT_INVITE_GAP = 6;
    private static final int CHAT_INVITE_HEIGHT = 42;
    private static final int CHAT_INVITE_MAX_WIDTH = 148;
    private static final int CHAT_MEDIA_MAX_WIDTH = 176;
    private static final int CHAT_MEDIA_MAX_HEIGHT = 132;
    /**
     * Size assumed for media that has not loaded yet, so a bubble reserves space and then resizes
     * once the real texture dimensions are known.
     */
    private static final int CHAT_MEDIA_PLACEHOLDER_WIDTH = 160;
    private static final int CHAT_MEDIA_PLACEHOLDER_HEIGHT = 112;
    /**
     * Decoded still images and GIF frames are downscaled to fit 320 by 240 before becoming
     * textures; this is separate from the smaller on-screen limits of 176 by 132.
     */
    private static final int CHAT_MEDIA_TEXTURE_MAX_WIDTH = 320;
    private static final int CHAT_MEDIA_TEXTURE_MAX_HEIGHT = 240;
    /**
     * Upper bound on source width times height, 16,777,216 pixels, checked from headers before any
     * pixel data is decoded for still images and each GIF frame.
     */
    private static final long CHAT_MEDIA_SOURCE_MAX_PIXELS = 4096L * 4096L;
    /**
     * Frames past this count are not decoded, which caps texture registrations per GIF at 256.
     */
    private static final int CHAT_GIF_MAX_FRAMES = 256;
    private static final int CHAT_VIDEO_CONTROLS_HEIGHT = 16;
    private static final int CHAT_VIDEO_PLAY_WIDTH = 14;
    /**
     * Shared client for the blocking profile and skin image requests issued from background
     * threads in downloadSkinPayload; it follows ordinary redirects.
     */
    private static final HttpClient SKIN_HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final Screen parent;
    private final BackendClient backendClient = FriendModServices.backendClient();
    private final SocialManager socialManager = FriendModServices.socialManager();
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();

    /**
     * Recreated by every rebuildWidgets call; typed text and cursor position survive through
     * pendingChatMessage and the captured cursor.
     */
    private EditBox chatField;
    /**
     * These four lists are replaced whole on the client thread rather than edited in place, and
     * start as immutable empty lists.
     */
    private List<BackendClient.FriendResult> friends = List.of();
    private List<BackendClient.GroupResult> groups = List.of();
    private List<BackendClient.FriendRequestResult> friendRequests = List.of();
    private List<BackendClient.ChatMessageResult> chatMessages = List.of();
    /**
     * Keyed by the trimmed, lower-cased friend name; compareFriends reads it to order the sidebar
     * by most recent activity.
     */
    private final Map<String, ConversationSortKey> conversationSortKeysByFriend = new HashMap<>();
    /**
     * Skin cache keyed by profile UUID plus lower-cased name; it stores downloaded skins and also
     * the default skin when a download fails, so a failed lookup is not repeated.
     */
    private final Map<String, PlayerSkin> resolvedSkinTextures = new HashMap<>();
    /**
     * Keys whose skin download is running, so repeated render calls for the same head start only
     * one request.
     */
    private final Set<String> skinFetchesInFlight = new HashSet<>();
    /**
     * Decoded media textures keyed by mediaCacheKey, so the same media in several messages shares
     * one set of textures.
     */
    private final Map<String, EmbeddedMediaTexture> resolvedChatMedia = new HashMap<>();
    private final Set<String> mediaFetchesInFlight = new HashSet<>();
    /**
     * Keys whose download or registration failed; resolveEmbeddedMedia returns null for them
     * without retrying for as long as this screen instance lives.
     */
    private final Set<String> failedChatMedia = new HashSet<>();
    /**
     * Local echoes of sent messages, in send order; an entry is removed when its send fails or
     * when a fetched message list contains its server message id.
     */
    private final List<PendingOutgoingMessage> pendingOutgoingMessages = new ArrayList<>();

    /**
     * An empty string means nothing is selected; the select methods clear one of these two
     * whenever they set the other.
     */
    private String selectedFriendName = "";
    private String selectedGroupId = "";
    /**
     * Holds the text of the chat field across widget rebuilds, since clearWidgets discards the old
     * EditBox.
     */
    private String pendingChatMessage = "";
    private String statusMessage = "";
    private int refreshTicks;
    /**
     * Pixels scrolled up from the newest message; 0 shows the bottom of the conversation and
     * chatScrollMax, recomputed on every render, shows the top.
     */
    private int chatScrollOffset;
    private int chatScrollMax;
    /**
     * Hitboxes recorded by the last render pass and consulted by handleMouseClicked; each frame
     * replaces them, and they are cleared when no conversation is drawn.
     */
    private List<LinkHitbox> renderedLinks = List.of();
    private List<InviteHitbox> renderedInvites = List.of();
    private List<VideoControlHitbox> renderedVideoControls = List.of();
    /**
     * The seek-bar hitbox being dragged, kept between click, drag and release events; null when no
     * seek drag is active.
     */
    private VideoControlHitbox draggingVideoSeek;
    /**
     * Scrollbar geometry from the last frame; it is null when the content fits, which also stops
     * clicks on that track from being captured.
     */
    private ScrollbarState chatScrollbarState;
    private boolean draggingChatScrollbar;
    /**
     * Distance from the thumb top to the pointer at grab time, so the thumb keeps its position
     * under the cursor while dragging.
     */
    private int chatScrollbarGrabOffset;
    /**
     * Counts sidebar rows, not pixels: the first visible entry index into sidebarEntries.
     */
    private int friendScrollOffset;
    private ScrollbarState friendScrollbarState;
    private boolean draggingFriendScrollbar;
    private int friendScrollbarGrabOffset;

    public FriendModSocialScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are built from the current state first so the screen is usable while reloadAll's
        // requests are still running.
        super.init();
        rebuildWidgets();
        reloadAll();
    }

    @Override
    public void tick() {
        // The counter advances once per client tick; on reaching 100 it resets to 0 and starts a
        // full reload.
        refreshTicks++;
        if (refreshTicks >= AUTO_REFRESH_TICKS) {
            refreshTicks = 0;
            reloadAll();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Video players are paused and closed before returning to the parent screen so nothing
        // keeps playing once this screen is gone.
        closeChatVideoPlayers();
        if (this.minecraft != null) {
            MinecraftCompat.setScreen(this.minecraft, this.parent);
        }
    }

    private void closeChatVideoPlayers() {
        // The active player is paused first; each cached video is then closed, while still images
        // are left registered.
        ChatVideoPlayer.pauseActive();
        for (EmbeddedMediaTexture texture : resolvedChatMedia.values()) {
            if (texture.video() != null) texture.video().close(this.minecraft);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Drawing order: transparent background, then the widgets through super, then the
        // foreground text, chat bubbles and scrollbars on top of them.
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderForeground(new Draw(graphics), mouseX, mouseY, delta);
    }

    private void renderForeground(Draw context, int mouseX, int mouseY, float delta) {
        // These layout numbers are repeated in rebuildWidgets and isWithinChatArea; the chat
        // background starts at chatAreaTop minus 6, which is the 52 that isWithinChatArea tests.
        int leftLeft = 10;
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        int rightTop = 44;
        int chatAreaTop = rightTop + 14;
        int chatAreaBottom = this.height - 56;
        int chatAreaLeft = rightLeft - 4;
        int chatAreaRight = this.width - 12;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        // The friend scrollbar is drawn first each frame so friendScrollbarState is current for
        // the next click.
        renderFriendScrollbar(context);
        context.fill(dividerX, 8, dividerX + 1, this.height - 8, 0x55FFFFFF);
        context.pushScale(SIDEBAR_TITLE_SCALE);
        // Text y is divided by the scale because pushScale scales coordinates; with the title top
        // at 62, y becomes round(62 / 1.2) = 52, which draws at about 62 after scaling.
        context.text(this.font, Component.literal("Friends"), leftLeft, Math.round(sidebarTitleTop() / SIDEBAR_TITLE_SCALE), 0xFFFFD966);
        context.pop();

        if (!statusMessage.isBlank()) {
            context.text(this.font, Component.literal(statusMessage), leftLeft + 4, this.height - 18, 0xFFFFFFFF);
        }

        // This hint appears only when there are neither friends nor groups.
        if (friends.isEmpty() && groups.isEmpty()) {
            context.text(this.font, Component.literal("No friends yet."), leftLeft + 4, friendListTop(), 0xFFA0A0A0);
        }

        BackendClient.GroupResult selectedGroup = selectedGroup();
        // With nothing selected, hitboxes and scroll state are cleared so links or invites from a
        // previously viewed conversation cannot be clicked.
        if (selectedFriend == null && selectedGroup == null) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            context.pushScale(1.15F);
            context.text(this.font, this.title, Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
            context.pop();
            context.text(this.font, Component.literal("Pick a friend or group from the left to chat."), rightLeft, rightTop, 0xFFA0A0A0);
            return;
        }

        context.pushScale(1.15F);
        // A selected group's name wins; otherwise the friend's name is shown, and selectedFriend
        // is non-null here because the previous branch returned when both were null.
        context.text(this.font, Component.literal(selectedGroup != null ? selectedGroup.name() : selectedFriend.playerName()), Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
        context.pop();
        if (selectedGroup != null) {
            // Groups show their member list where friends show presence and activity.
            context.text(this.font, Component.literal(String.join(", ", selectedGroup.memberNames())), rightLeft, 32, 0xFFD8D8D8);
        } else {
            context.text(this.font, Component.literal(formatPresenceLabel(selectedFriend.status())), rightLeft, 32, statusColor(selectedFriend.status()));
            // An empty activity label, as returned when server names are hidden, leaves the third
            // header line blank.
            String hostLine = selectedFriendActivityLabel(selectedFriend);
            if (!hostLine.isBlank()) {
                context.text(this.font, Component.literal(hostLine), rightLeft, 46, 0xFFD8D8D8);
            }
        }
        // The chat background starts 6 pixels above chatAreaTop, matching the top edge used by
        // isWithinChatArea.
        context.fill(chatAreaLeft, chatAreaTop - 6, chatAreaRight, chatAreaBottom, 0x22000000);
        // An empty conversation clears the same state as the nothing-selected case;
        // renderChatMessages is not called, so pending echoes are not drawn on this path.
        if (chatMessages.isEmpty()) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            context.text(this.font, Component.literal("No messages yet."), rightLeft + 8, chatAreaTop + 8, 0xFFA0A0A0);
        } else {
            renderChatMessages(context, mouseX, mouseY, selectedFriend, chatAreaLeft, chatAreaTop, chatAreaRight, chatAreaBottom);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        // Enter is handled before super so the focused EditBox does not consume it first.
        if (submitChatOnEnter(keyInput.key())) return true;
        return super.keyPressed(keyInput);
    }

    private boolean submitChatOnEnter(int keyCode) {
        // Both the main and the keypad Enter keys send, but only while the chat field has focus;
        // otherwise the key falls through.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && chatField != null && chatField.isFocused()) {
            sendChat();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The friend list moves one row per wheel event whatever the amount: a positive vertical
        // amount moves up one row, a negative one down.
        if (isWithinFriendList(mouseX, mouseY) && friendScrollMax() > 0) {
            int delta = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
            return setFriendScrollOffset(friendScrollOffset + delta);
        }
        if (isWithinChatArea(mouseX, mouseY) && chatScrollMax > 0) {
            // Chat scrolls 22 pixels per unit; a positive amount raises the offset, which shows
            // older messages. For example offset 10 with amount 1 gives 32, clamped to
            // chatScrollMax.
            chatScrollOffset = clamp(chatScrollOffset + (int) Math.round(verticalAmount * 22.0D), 0, chatScrollMax);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Left clicks are handled fully in handleMouseClicked, which already calls super through
        // the supplier; when it returns false the method returns false rather than invoking super
        // a second time.
        if (handleMouseClicked(click.x(), click.y(), click.button(), () -> super.mouseClicked(click, doubled))) return true;
        return click.button() == 0 ? false : super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (handleMouseDragged(click.x(), click.y())) return true;
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (handleMouseReleased()) return true;
        return super.mouseReleased(click);
    }

    /**
     * Order: scrollbar tracks first, then the widgets through superClick, then chat-area video
     * controls, invites and links, so a widget drawn over a hitbox takes the click.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button, BooleanSupplier superClick) {
        if (button != 0) return false;
        if (friendScrollbarState != null && friendScrollbarState.containsTrack(mouseX, mouseY)) {
            draggingFriendScrollbar = true;
            // Clicking the thumb keeps the pointer at its grab point; clicking elsewhere on the
            // track centres the thumb on the pointer. Thumb top 100 clicked at 110 gives an offset
            // of 10.
            friendScrollbarGrabOffset = friendScrollbarState.containsThumb(mouseX, mouseY) ? (int) Math.round(mouseY) - friendScrollbarState.thumbTop() : friendScrollbarState.thumbHeight() / 2;
            updateFriendScrollFromMouse(mouseY);
            return true;
        }
        if (chatScrollbarState != null && chatScrollbarState.containsTrack(mouseX, mouseY)) {
            draggingChatScrollbar = true;
            chatScrollbarGrabOffset = chatScrollbarState.containsThumb(mouseX, mouseY) ? (int) Math.round(mouseY) - chatScrollbarState.thumbTop() : chatScrollbarState.thumbHeight() / 2;
            updateChatScrollFromMouse(mouseY);
            return true;
        }
        if (superClick.getAsBoolean()) return true;
        // Hitboxes can extend past the clipped chat area for partly visible bubbles, so clicks
        // outside the area are ignored here.
        if (!isWithinChatArea(mouseX, mouseY)) return false;
        for (VideoControlHitbox hitbox : renderedVideoControls) {
            if (!hitbox.contains(mouseX, mouseY)) continue;
            if (hitbox.seek()) {
                // A seek click jumps at once to the clicked ratio and also starts a drag that
                // handleMouseDragged continues.
                draggingVideoSeek = hitbox;
                hitbox.player().seekToRatio(this.minecraft, hitbox.ratio(mouseX));
            } else {
                hitbox.player().toggle(this.minecraft);
            }
            return true;
        }
        for (InviteHitbox hitbox : renderedInvites) {
            if (!hitbox.contains(mouseX, mouseY)) continue;
            // World invites join by code; server invites need an address. An invite hitbox still
            // consumes the click when neither applies.
            if ("world".equals(hitbox.inviteType())) {
                sessionController.beginJoinFlow(this.minecraft, hitbox.joinCode(), this::updateStatus);
            } else if (hitbox.serverAddress() != null) {
                sessionController.beginJoinServerFlow(this.minecraft, hitbox.serverName(), hitbox.serverAddress(), this::updateStatus);
            }
            return true;
        }
        for (LinkHitbox hitbox : renderedLinks) {
            if (!hitbox.contains(mouseX, mouseY)) continue;
            Util.getPlatform().openUri(hitbox.uri());
            return true;
        }
        return false;
    }

    private boolean handleMouseDragged(double mouseX, double mouseY) {
        // Drags are routed in the same order as clicks: friend scrollbar, chat scrollbar, then
        // video seek.
        if (draggingFriendScrollbar && friendScrollbarState != null) {
            updateFriendScrollFromMouse(mouseY);
            return true;
        }
        if (draggingChatScrollbar && chatScrollbarState != null) {
            updateChatScrollFromMouse(mouseY);
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek.player().seekToRatio(this.minecraft, draggingVideoSeek.ratio(mouseX));
            return true;
        }
        return false;
    }

    private boolean handleMouseReleased() {
        // Only the first active drag is ended and reported as handled.
        if (draggingFriendScrollbar) {
            draggingFriendScrollbar = false;
            return true;
        }
        if (draggingChatScrollbar) {
            draggingChatScrollbar = false;
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek = null;
            return true;
        }
        return false;
    }

    @Override
    protected void rebuildWidgets() {
        // Focus, cursor and text are captured before clearWidgets discards the old EditBox, then
        // restored on the new one below.
        boolean chatFocused = chatField != null && chatField.isFocused();
        int chatCursor = chatField != null ? chatField.getCursorPosition() : 0;
        if (chatField != null) {
            pendingChatMessage = chatField.getValue();
        }

        this.clearWidgets();
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        int rightTop = 44;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(12, 10, 144, 20)
                .build());
        // The presence button is left out when opened from the pause menu; sidebarControlsBottom
        // shrinks from 54 to 30 to match.
        if (!isPauseScreenParent()) {
            this.addRenderableWidget(Button.builder(socialManager.presenceButtonLabel(), button -> cyclePresenceMode())
                    .bounds(12, 34, 144, 20)
                    .build());
        }

        // Group actions are right-aligned from width minus 12 and placed leftwards. With width
        // 400: Leave spans 330 to 388, Add 284 to 330, Invite 218 to 284, all at y 10.
        if (selectedGroup() != null) {
            int actionRight = this.width - 12;
            this.addRenderableWidget(Button.builder(Component.literal("Leave"), button -> leaveSelectedGroup())
                    .bounds(actionRight - 58, rightTop - 34, 58, 20)
                    .build());
            actionRight -= 58;
            this.addRenderableWidget(Button.builder(Component.literal("Add"), button -> promptAddGroupMember())
                    .bounds(actionRight - 46, rightTop - 34, 46, 20)
                    .build());
            actionRight -= 46;
            if (canSendInvite()) {
                this.addRenderableWidget(Button.builder(Component.literal("Invite"), button -> sendInvite())
                        .bounds(actionRight - 66, rightTop - 34, 66, 20)
                        .build());
            }
        } else if (selectedFriend != null) {
            boolean canInvite = canSendInvite();
            // The Join button shows if any join target exists; joinFriend picks which one is used.
            boolean canJoin = selectedFriend.currentWorldJoinCode() != null || selectedFriend.currentServerAddress() != null || selectedFriend.currentWorldAddress() != null;
            int actionRight = this.width - 12;
            this.addRenderableWidget(Button.builder(Component.literal("Unfriend"), button -> unfriendSelected())
                    .bounds(actionRight - 70, rightTop - 34, 70, 20)
                    .build());
            actionRight -= 70;
            // Friend actions also run leftwards: Unfriend is rightmost, then Invite, then Join,
            // with each optional button taking the next 66 pixels.
            if (canInvite) {
                actionRight -= 66;
                this.addRenderableWidget(Button.builder(Component.literal("Invite"), button -> sendInvite())
                        .bounds(actionRight, rightTop - 34, 66, 20)
                        .build());
            }
            if (canJoin) {
                actionRight -= 66;
                this.addRenderableWidget(Button.builder(Component.literal("Join"), button -> joinFriend(selectedFriend))
                        .bounds(actionRight, rightTop - 34, 66, 20)
                        .build());
            }
        }

        // The offset is clamped before slicing because a reload may have shortened the list; only
        // the visible slice of entries gets buttons.
        clampFriendScroll();
        int visibleRows = friendListVisibleRows();
        int start = friendScrollOffset;
        List<SidebarEntry> entries = sidebarEntries();
        int end = Math.min(entries.size(), start + visibleRows);
        // Buttons narrow to 134 pixels when a scrollbar is shown so they stop at 146, clear of the
        // track at 158.
        int buttonWidth = friendScrollMax() > 0 ? 134 : 144;
        for (int index = start; index < end; index++) {
            SidebarEntry entry = entries.get(index);
            int rowY = friendListTop() + (index - start) * FRIEND_ROW_HEIGHT;
            MutableComponent buttonText = Component.empty();
            // Conversations with unread messages get a leading marker ahead of the label.
            if (socialManager.hasUnreadMessages(entry.conversationKey())) {
                buttonText = buttonText.append(Component.literal("* ").withStyle(style -> style.withColor(0xFF5555)));
            }
            StringBuilder label = new StringBuilder(entry.label());
            if (entry.friend() != null) {
                BackendClient.FriendResult friend = entry.friend();
                // Suffix precedence: offline, then do-not-disturb, then a marker for a friend with
                // a world join code; only one suffix is added.
                if ("offline".equalsIgnoreCase(friend.status())) {
                    label.append(" [offline]");
                } else if ("do_not_disturb".equalsIgnoreCase(friend.status())) {
                    label.append(" [DND]");
                } else if (friend.currentWorldJoinCode() != null) {
                    label.append(" *");
                }
            }
            // Trimming to 22 characters happens after the suffix is appended, so a long name can
            // cut the suffix off.
            buttonText = buttonText.append(Component.literal(trimLine(label.toString(), 22)));
            if (entry.selected(selectedFriendName, selectedGroupId)) {
                // The selected entry's whole button text, marker included, is restyled with the
                // selection colour.
                buttonText = buttonText.copy().withStyle(style -> style.withColor(0x55FF55));
            }
            this.addRenderableWidget(Button.builder(buttonText, button -> selectSidebarEntry(entry))
                    .bounds(12, rowY, buttonWidth, 20)
                    .build());
        }

        // The current friends list is passed to the create screen to pick members from.
        this.addRenderableWidget(Button.builder(Component.literal("New Group"), button ->
                        MinecraftCompat.setScreen(this.minecraft, new FriendModGroupCreateScreen(this, friends)))
                .bounds(12, this.height - 96, 144, 20)
                .build());

        this.addRenderableWidget(Button.builder(addFriendsButtonLabel(), button -> MinecraftCompat.setScreen(this.minecraft, new FriendRequestsScreen(this)))
                .bounds(12, this.height - 72, 144, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Options"), button -> MinecraftCompat.setScreen(this.minecraft, new FriendModOptionsScreen(this)))
                .bounds(12, this.height - 48, 144, 20)
                .build());

        // The field runs from rightLeft to 98 pixels short of the right edge, leaving the Send
        // button its slot at width minus 82.
        chatField = this.addRenderableWidget(new EditBox(this.font, rightLeft, this.height - 40, this.width - rightLeft - 98, 20, Component.literal("Message")));
        chatField.setMaxLength(200);
        chatField.setValue(pendingChatMessage);
        // The restored cursor is clamped to the restored text's length so it never points past the
        // end.
        chatField.moveCursorTo(Math.min(chatCursor, pendingChatMessage.length()), false);
        this.addRenderableWidget(Button.builder(Component.literal("Send"), button -> sendChat())
                .bounds(this.width - 82, this.height - 40, 70, 20)
                .build());

        // Focus is restored so a rebuild during typing, for example after a reload, does not steal
        // focus from the chat field.
        if (chatFocused) {
            this.setFocused(chatField);
        }
    }

    private void reloadAll() {
        // Without a client instance no request is made and the current lists stay as they are.
        if (this.minecraft == null) {
            return;
        }

        // The three requests run at the same time; the friends future also chains the per-friend
        // history loads in loadFriendRefreshResult before it completes.
        CompletableFuture<FriendRefreshResult> friendsFuture = socialManager.getFriends(this.minecraft)
                .thenCompose(this::loadFriendRefreshResult);
        CompletableFuture<List<BackendClient.FriendRequestResult>> requestsFuture = socialManager.getFriendRequests(this.minecraft);
        CompletableFuture<List<BackendClient.GroupResult>> groupsFuture = socialManager.getGroups(this.minecraft);
        // The combined callback is moved to the client thread so all field writes and widget
        // rebuilds happen there.
        CompletableFuture.allOf(friendsFuture, requestsFuture, groupsFuture).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
            // If any of the three fails, all previous data is kept and only the status line
            // changes.
            if (throwable != null) {
                statusMessage = formatError("refresh friends", throwable);
                return;
            }

            // join does not block here because allOf has already completed every future.
            FriendRefreshResult refreshResult = friendsFuture.join();
            friends = refreshResult.friends();
            groups = groupsFuture.join();
            socialManager.rememberGroups(groups);
            friendRequests = requestsFuture.join();
            chatMessages = refreshResult.selectedChatMessages();
            // Echoes whose server id now appears in the fetched messages are dropped before
            // drawing.
            pruneDeliveredPendingMessages(chatMessages);
            String conversationKey = viewedConversationKey();
            // The viewed conversation is marked read only when it has messages.
            if (!conversationKey.isBlank() && !chatMessages.isEmpty()) {
                socialManager.markConversationRead(conversationKey, chatMessages);
            }
            // A selected friend missing from the new list, for example after an unfriend
            // elsewhere, clears the selection and its messages.
            if (!selectedFriendName.isBlank() && friends.stream().noneMatch(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))) {
                selectedFriendName = "";
                chatMessages = List.of();
            }
            // The same check for a vanished group; messages are cleared only when no friend is
            // selected instead.
            if (!selectedGroupId.isBlank() && groups.stream().noneMatch(group -> group.groupId().equals(selectedGroupId))) {
                selectedGroupId = "";
                if (selectedFriendName.isBlank()) {
                    chatMessages = List.of();
                }
            }
            // Success clears any earlier error message, and the rebuild shows the new sidebar
            // order and markers.
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    private void selectSidebarEntry(SidebarEntry entry) {
        if (entry.group() != null) {
            selectGroup(entry.group());
        } else {
            selectFriend(entry.friend().playerName());
        }
    }

    /**
     * Selecting resets scroll and discards composed text; the previous conversation's messages
     * stay visible until the response arrives.
     */
    private void selectGroup(BackendClient.GroupResult group) {
        selectedGroupId = group.groupId();
        selectedFriendName = "";
        statusMessage = "";
        pendingChatMessage = "";
        chatScrollOffset = 0;
        if (this.minecraft == null) {
            return;
        }
        socialManager.getGroupMessages(this.minecraft, group.groupId()).whenComplete((messages, throwable) -> this.minecraft.execute(() -> {
            // A reply for a group that is no longer selected is discarded, so a slow response
            // cannot overwrite a newer selection.
            if (!group.groupId().equals(selectedGroupId)) {
                return;
            }
            if (throwable != null) {
                statusMessage = formatError("load chat", throwable);
                return;
            }
            chatMessages = messages;
            pruneDeliveredPendingMessages(chatMessages);
            socialManager.markConversationRead(group.conversationKey(), chatMessages);
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    /**
     * Same flow as selectGroup; the staleness check below compares names exactly, case included.
     */
    private void selectFriend(String friendName) {
        selectedFriendName = friendName;
        selectedGroupId = "";
        statusMessage = "";
        pendingChatMessage = "";
        chatScrollOffset = 0;
        if (this.minecraft == null) {
            return;
        }

        socialManager.getChatMessages(this.minecraft, friendName).whenComplete((messages, throwable) -> this.minecraft.execute(() -> {
            if (!friendName.equals(selectedFriendName)) {
                return;
            }
            if (throwable != null) {
                statusMessage = formatError("load chat", throwable);
                return;
            }
            chatMessages = messages;
            pruneDeliveredPendingMessages(chatMessages);
            socialManager.markConversationRead(friendName, chatMessages);
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    private void sendChat() {
        if (this.minecraft == null || chatField == null) {
            return;
        }
        if (selectedFriendName.isBlank() && selectedGroupId.isBlank()) {
            statusMessage = "Select a friend or group first.";
            return;
        }

        // The message is trimmed, so whitespace-only input is rejected with a status message.
        String message = chatField.getValue().trim();
        if (message.isBlank()) {
            statusMessage = "Type a chat message first.";
            return;
        }

        // Input is cleared and the view jumps to the newest message before the echo is added.
        pendingChatMessage = "";
        chatField.setValue("");
        chatScrollOffset = 0;
        // Groups use a separate send path with its own echo keyed by the group conversation key.
        if (!selectedGroupId.isBlank()) {
            sendGroupChat(message);
            return;
        }
        String friendName = selectedFriendName;

        // Local echo: localId from System.nanoTime is the identity sameMessage compares; sender id
        // and name come from the client user; pending is true and server id, media, invite and
        // dispatch time are null until the server answers.
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
                String.valueOf(System.nanoTime()),
                currentClientProfileId(),
                currentClientPlayerName(),
                friendName,
                message,
                true,
                null,
                null,
                null,
                Instant.now().toString(),
                null
        );
        pendingOutgoingMessages.add(pendingMessage);
        // Re-sorting right away moves this friend to the top, because buildSortKey folds in the
        // timestamps of pending echoes.
        sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
        rebuildWidgets();

        socialManager.sendChatMessage(this.minecraft, friendName, message).whenComplete((sentMessage, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                // On failure the echo is removed and the text put back in the field so it can be
                // resent; pendingChatMessage is set after the rebuild because rebuildWidgets
                // copies the then-empty field into it.
                pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
                rebuildWidgets();
                pendingChatMessage = message;
                chatField.setValue(message);
                statusMessage = formatError("send chat", throwable);
                return;
            }
            // The echo is swapped for a copy carrying the server id, media, invite and times; its
            // pending flag becomes the server's queued flag, and the server id later lets
            // pruneDeliveredPendingMessages remove it.
            PendingOutgoingMessage serverTrackedMessage = pendingMessage.withServerState(
                    sentMessage.messageId(),
                    sentMessage.media(),
                    sentMessage.invite(),
                    sentMessage.queued(),
                    sentMessage.createdAt(),
                    sentMessage.dispatchAt()
            );
            replacePendingMessage(pendingMessage, serverTrackedMessage);
            statusMessage = "";
            sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
            rebuildWidgets();
            // For an unqueued message the history is refetched so the delivered copy replaces the
            // echo; a queued message keeps its echo until a later refresh contains its id.
            if (!sentMessage.queued()) {
                socialManager.getChatMessages(this.minecraft, friendName).whenComplete((messages, refreshThrowable) -> this.minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    pruneDeliveredPendingMessages(messages);
                    // The visible messages are replaced only if the same friend is still selected,
                    // compared by normalized name, while the sort key is updated either way.
                    if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                        chatMessages = messages;
                    }
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                }));
            }
        }));
    }

    private void sendInvite() {
        if (this.minecraft == null || (selectedFriendName.isBlank() && selectedGroupId.isBlank())) {
            return;
        }
        if (!selectedGroupId.isBlank()) {
            sendGroupInvite();
            return;
        }
        String friendName = selectedFriendName;

        // A hosted-world invite is preferred; otherwise the current remote server is used, and
        // with neither the status explains it and nothing is sent.
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = socialManager.sendWorldInvite(this.minecraft, friendName, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendServerInvite(this.minecraft, friendName, server.name(), server.address());
        }

        inviteFuture.whenComplete((message, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }
            statusMessage = "";
            // Chat is refetched only when the returned message is addressed to this friend,
            // compared by normalized name.
            if (normalizeName(friendName).equals(normalizeName(message.toPlayerName()))) {
                socialManager.getChatMessages(this.minecraft, friendName).whenComplete((messages, refreshThrowable) -> this.minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                        chatMessages = messages;
                    }
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                    rebuildWidgets();
                }));
            }
        }));
    }

    private void joinFriend(BackendClient.FriendResult friend) {
        // Join precedence: a session id together with a world address starts the friend-world
        // flow, then a server address, then a join code.
        if (friend.currentWorldSessionId() != null && friend.currentWorldAddress() != null) {
            sessionController.beginJoinFriendFlow(this.minecraft, friend.currentWorldSessionId(), friend.playerName(), this::updateStatus);
            return;
        }
        if (friend.currentServerAddress() != null) {
            sessionController.beginJoinServerFlow(this.minecraft, friend.currentServerName(), friend.currentServerAddress(), this::updateStatus);
            return;
        }
        if (friend.currentWorldJoinCode() != null) {
            sessionController.beginJoinFlow(this.minecraft, friend.currentWorldJoinCode(), this::updateStatus);
            return;
        }
        // A friend with a world address but no session id, server or code reaches the unavailable
        // message.
        if (friend.currentWorldAddress() == null) {
            statusMessage = "That friend is not hosting a world.";
        } else {
            statusMessage = "That friend is unavailable right now.";
        }
    }

    private void unfriendSelected() {
        BackendClient.FriendResult selectedFriend = selectedFriend();
        if (selectedFriend == null || this.minecraft == null) {
            return;
        }

        // On success the selection is cleared and a full reload rebuilds the sidebar; on failure
        // the selection stays.
        socialManager.unfriend(this.minecraft, selectedFriend.playerName()).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("unfriend", throwable);
                return;
            }
            selectedFriendName = "";
            chatMessages = List.of();
            statusMessage = "";
            reloadAll();
        }));
    }

    private void updateStatus(String status) {
        statusMessage = status;
    }

    private void cyclePresenceMode() {
        // cyclePresenceMode returns the label of the new mode; rebuilding refreshes the presence
        // button's text.
        statusMessage = "Status set to " + socialManager.cyclePresenceMode() + ".";
        rebuildWidgets();
    }

    private Component addFriendsButtonLabel() {
        MutableComponent label = Component.empty();
        // The Add Friends button gets the same leading marker as unread conversations while friend
        // requests are pending.
        if (!friendRequests.isEmpty()) {
            label = label.append(Component.literal("* ").withStyle(style -> style.withColor(0xFF5555)));
        }
        return label.append(Component.literal("Add Friends"));
    }

    private boolean isPauseScreenParent() {
        return this.parent instanceof PauseScreen;
    }

    /**
     * Lookup is case-insensitive, and null is returned when the name is blank or the friend is not
     * in the current list.
     */
    private BackendClient.FriendResult selectedFriend() {
        if (selectedFriendName.isBlank()) {
            return null;
        }
        return friends.stream()
                .filter(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the conversation key, which is the group key when a group is selected.
     */
    public String viewedFriendName() {
        return viewedConversationKey();
    }

    /**
     * A selected group takes priority; otherwise the friend name, possibly empty, is the key.
     */
    public String viewedConversationKey() {
        if (!selectedGroupId.isBlank()) {
            return SocialManager.groupConversationKey(selectedGroupId);
        }
        return selectedFriendName;
    }

    private BackendClient.GroupResult selectedGroup() {
        if (selectedGroupId.isBlank()) {
            return null;
        }
        return groups.stream()
                .filter(group -> group.groupId().equals(selectedGroupId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Friends come first, then groups, each in list order; row indices and friendScrollOffset
     * refer to this combined list.
     */
    private List<SidebarEntry> sidebarEntries() {
        List<SidebarEntry> entries = new ArrayList<>();
        for (BackendClient.FriendResult friend : friends) {
            entries.add(SidebarEntry.friend(friend));
        }
        for (BackendClient.GroupResult group : groups) {
            entries.add(SidebarEntry.group(group));
        }
        return entries;
    }

    /**
     * Like sendChat, but the echo is keyed by the group conversation key so
     * collectDisplayedMessages matches it against viewedConversationKey, the friend sort is
     * untouched, and group history is refetched after every successful send.
     */
    private void sendGroupChat(String message) {
        String groupId = selectedGroupId;
        selectedGroup();
        String conversationKey = SocialManager.groupConversationKey(groupId);
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
                String.valueOf(System.nanoTime()),
                currentClientProfileId(),
                currentClientPlayerName(),
                conversationKey,
                message,
                true,
                null,
                null,
                null,
                Instant.now().toString(),
                null
        );
        pendingOutgoingMessages.add(pendingMessage);
        rebuildWidgets();
        socialManager.sendGroupMessage(this.minecraft, groupId, message).whenComplete((sentMessage, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                rebuildWidgets();
                pendingChatMessage = message;
                chatField.setValue(message);
                statusMessage = formatError("send chat", throwable);
                return;
            }
            replacePendingMessage(pendingMessage, pendingMessage.withServerState(
                    sentMessage.messageId(),
                    sentMessage.media(),
                    sentMessage.invite(),
                    sentMessage.queued(),
                    sentMessage.createdAt(),
                    sentMessage.dispatchAt()
            ));
            statusMessage = "";
            socialManager.getGroupMessages(this.minecraft, groupId).whenComplete((messages, refreshThrowable) -> this.minecraft.execute(() -> {
                if (refreshThrowable != null) {
                    statusMessage = formatError("refresh chat", refreshThrowable);
                    return;
                }
                pruneDeliveredPendingMessages(messages);
                // Visible messages are replaced only if the same group is still selected; echo
                // pruning runs in either case.
                if (groupId.equals(selectedGroupId)) {
                    chatMessages = messages;
                }
                rebuildWidgets();
            }));
        }));
    }

    /**
     * Mirrors sendInvite for groups: a hosted world is preferred, then the current server, and
     * group history is refetched on success.
     */
    private void sendGroupInvite() {
        String groupId = selectedGroupId;
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = socialManager.sendGroupWorldInvite(this.minecraft, groupId, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendGroupServerInvite(this.minecraft, groupId, server.name(), server.address());
        }
        inviteFuture.whenComplete((message, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }
            statusMessage = "";
            socialManager.getGroupMessages(this.minecraft, groupId).whenComplete((messages, refreshThrowable) -> this.minecraft.execute(() -> {
                if (refreshThrowable != null) {
                    statusMessage = formatError("refresh chat", refreshThrowable);
                    return;
                }
                if (groupId.equals(selectedGroupId)) {
                    chatMessages = messages;
                }
                rebuildWidgets();
            }));
        }));
    }

    /**
     * On success the group selection and its messages are cleared and everything reloads; errors
     * keep the selection.
     */
    private void leaveSelectedGroup() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || this.minecraft == null) {
            return;
        }
        socialManager.leaveGroup(this.minecraft, group.groupId()).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("leave group", throwable);
                return;
            }
            selectedGroupId = "";
            chatMessages = List.of();
            reloadAll();
        }));
    }

    /**
     * Reuses the group create screen in its add-member form, given the selected group and the
     * current friends.
     */
    private void promptAddGroupMember() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || this.minecraft == null) {
            return;
        }
        MinecraftCompat.setScreen(this.minecraft, new FriendModGroupCreateScreen(this, friends, group));
    }

    /**
     * Produces the sorted friend list and the messages for the current selection. With no friends
     * only the selected group's messages are fetched; otherwise every friend's history is fetched
     * in parallel, one request per friend on each refresh, to build sort keys.
     */
    private CompletableFuture<FriendRefreshResult> loadFriendRefreshResult(List<BackendClient.FriendResult> friends) {
        if (this.minecraft == null) {
            return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
        }
        if (friends.isEmpty()) {
            if (selectedGroupId.isBlank()) {
                return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
            }
            return socialManager.getGroupMessages(this.minecraft, selectedGroupId).thenApply(messages -> new FriendRefreshResult(friends, messages));
        }

        List<CompletableFuture<FriendConversation>> conversationFutures = friends.stream()
                .map(friend -> socialManager.getChatMessages(this.minecraft, friend.playerName())
                        .thenApply(messages -> new FriendConversation(friend.playerName(), messages)))
                .toList();
        CompletableFuture<List<BackendClient.ChatMessageResult>> selectedGroupMessages = selectedGroupId.isBlank()
                ? CompletableFuture.completedFuture(List.of())
                : socialManager.getGroupMessages(this.minecraft, selectedGroupId);

        return CompletableFuture.allOf(conversationFutures.toArray(CompletableFuture[]::new))
                .thenCombineAsync(selectedGroupMessages, (ignored, groupMessages) -> {
                    List<FriendConversation> conversations = conversationFutures.stream()
                            .map(CompletableFuture::join)
                            .toList();
                    updateConversationSortKeys(friends, conversations);
                    List<BackendClient.FriendResult> sortedFriends = sortFriendsByActivity(friends);
                    List<BackendClient.ChatMessageResult> selectedMessages;
                    // Selection is read when the results are combined, not when the requests
                    // started, so it reflects clicks made in between.
                    if (!selectedGroupId.isBlank()) {
                        selectedMessages = groupMessages;
                    } else {
                        selectedMessages = conversations.stream()
                                .filter(conversation -> conversation.friendName().equalsIgnoreCase(selectedFriendName))
                                .map(FriendConversation::messages)
                                .findFirst()
                                .orElse(List.of());
                    }
                    return new FriendRefreshResult(sortedFriends, selectedMessages);
                }, this.minecraft::execute);
    }

    /**
     * Folds the given conversations into the sort keys, then replaces friends with a newly sorted
     * list.
     */
    private void sortFriendsByConversation(List<FriendConversation> updatedConversations) {
        updateConversationSortKeys(friends, updatedConversations);
        friends = sortFriendsByActivity(friends);
    }

    private List<BackendClient.FriendResult> sortFriendsByActivity(List<BackendClient.FriendResult> friends) {
        return friends.stream().sorted(this::compareFriends).toList();
    }

    /**
     * A key is the latest activity time over all messages, preferring dispatchAt over createdAt,
     * and this friend's pending echoes; times are compared as strings, which matches time order
     * only when every value shares one format such as Instant.toString output.
     */
    private ConversationSortKey buildSortKey(String friendName, List<BackendClient.ChatMessageResult> messages) {
        String latestActivityAt = "";

        for (BackendClient.ChatMessageResult message : messages) {
            String messageActivityAt = firstNonBlank(message.dispatchAt(), message.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, messageActivityAt);
        }

        latestActivityAt = laterTimestamp(latestActivityAt, latestPendingOutgoingActivityAt(friendName));

        return new ConversationSortKey(latestActivityAt);
    }

    /**
     * Keys for friends no longer in the list are removed; keys for the given conversations are
     * rebuilt, and other friends keep their previous keys.
     */
    private void updateConversationSortKeys(List<BackendClient.FriendResult> friends, List<FriendConversation> conversations) {
        Set<String> activeFriendNames = new HashSet<>();
        for (BackendClient.FriendResult friend : friends) {
            activeFriendNames.add(normalizeName(friend.playerName()));
        }

        conversationSortKeysByFriend.keySet().removeIf(friendName -> !activeFriendNames.contains(friendName));
        for (FriendConversation conversation : conversations) {
            conversationSortKeysByFriend.put(normalizeName(conversation.friendName()), buildSortKey(conversation.friendName(), conversation.messages()));
        }
    }

    /**
     * Scans echoes whose conversation key matches this friend by normalized name; returns an empty
     * string when there are none.
     */
    private String latestPendingOutgoingActivityAt(String friendName) {
        String normalizedFriendName = normalizeName(friendName);
        String latestActivityAt = "";

        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriendName)) {
                continue;
            }

            latestActivityAt = laterTimestamp(latestActivityAt, firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()));
        }

        return latestActivityAt;
    }

    /**
     * Blank candidates are ignored and a blank current takes the candidate; otherwise the
     * lexically greater string is kept.
     */
    private static String laterTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank()) {
            return candidate;
        }
        return candidate.compareTo(current) > 0 ? candidate : current;
    }

    /**
     * Newest activity first, since right is compared to left; a friend without a key uses an empty
     * string, which sorts after any real timestamp, and ties fall back to case-insensitive name
     * order.
     */
    private int compareFriends(BackendClient.FriendResult left, BackendClient.FriendResult right) {
        ConversationSortKey leftKey = conversationSortKeysByFriend.getOrDefault(normalizeName(left.playerName()), ConversationSortKey.EMPTY);
        ConversationSortKey rightKey = conversationSortKeysByFriend.getOrDefault(normalizeName(right.playerName()), ConversationSortKey.EMPTY);

        int activityCompare = rightKey.latestActivityAt().compareTo(leftKey.latestActivityAt());
        if (activityCompare != 0) {
            return activityCompare;
        }

        return left.playerName().compareToIgnoreCase(right.playerName());
    }

    /**
     * Works in two passes: every bubble is laid out to measure total height, then bubbles are
     * drawn from the newest upward inside a scissor, with hitboxes collected for those that are at
     * least partly visible.
     */
    private void renderChatMessages(Draw context,
                                    int mouseX,
                                    int mouseY,
                                    BackendClient.FriendResult selectedFriend,
                                    int areaLeft,
                                    int areaTop,
                                    int areaRight,
                                    int areaBottom) {
        // A head column plus gap is reserved on both sides; the right side also reserves the small
        // gap used by the timestamp.
        int innerLeft = areaLeft + CHAT_PADDING + CHAT_HEAD_SIZE + CHAT_HEAD_GAP;
        int innerRight = areaRight - CHAT_PADDING - CHAT_HEAD_SIZE - CHAT_HEAD_GAP - CHAT_HEAD_TIME_GAP;
        int innerWidth = innerRight - innerLeft;
        List<MessageBubbleLayout> layouts = new ArrayList<>();
        int contentHeight = 0;

        List<DisplayedChatMessage> displayedMessages = collectDisplayedMessages(selectedFriend);
        for (DisplayedChatMessage message : displayedMessages) {
            // A message whose layout throws is logged and skipped so one bad message does not stop
            // the rest from drawing.
            try {
                MessageBubbleLayout layout = buildBubbleLayout(message, innerLeft, innerRight, innerWidth);
                layouts.add(layout);
                contentHeight += layout.height() + CHAT_BUBBLE_SPACING;
            } catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to layout chat message from {}", message.senderName(), exception);
            }
        }
        if (!layouts.isEmpty()) {
            // n bubbles have n minus 1 gaps, so the trailing spacing is removed.
            contentHeight -= CHAT_BUBBLE_SPACING;
        }

        // The viewport is 12 pixels shorter than the area. With content 500 and viewport 300,
        // scrolling reaches 200, and the saved offset is clamped in case the content shrank.
        int viewportHeight = areaBottom - areaTop - 12;
        chatScrollMax = Math.max(0, contentHeight - viewportHeight);
        chatScrollOffset = clamp(chatScrollOffset, 0, chatScrollMax);

        // Messages are laid out bottom-up; a scroll offset of 0 shows the newest message.
        int currentY = areaBottom - 8 + chatScrollOffset;
        List<LinkHitbox> linkHitboxes = new ArrayList<>();
        List<InviteHitbox> inviteHitboxes = new ArrayList<>();
        List<VideoControlHitbox> videoHitboxes = new ArrayList<>();

        context.enableScissor(areaLeft, areaTop, areaRight, areaBottom);
        try {
            // Iteration runs from newest to oldest, each bubble placed directly above the previous
            // one.
            for (int index = layouts.size() - 1; index >= 0; index--) {
                MessageBubbleLayout layout = layouts.get(index);
                currentY -= layout.height();
                int bubbleTop = currentY;
                int bubbleBottom = bubbleTop + layout.height();
                // Bubbles wholly outside the area still use up their height and spacing but are
                // not drawn and get no hitboxes.
                if (bubbleBottom < areaTop || bubbleTop > areaBottom) {
                    currentY -= CHAT_BUBBLE_SPACING;
                    continue;
                }

                context.fill(layout.left(), bubbleTop, layout.right(), bubbleBottom, layout.bubbleColor());
                int contentY = bubbleTop + CHAT_BUBBLE_PADDING;
                if (layout.media() != null) {
                    int mediaLeft = layout.left() + CHAT_BUBBLE_PADDING;
                    int mediaTop = contentY;
                    renderEmbeddedMedia(context, layout.media(), mediaLeft, mediaTop);
                    ChatVideoPlayer video = layout.media().video();
                    // A non-looping video gets three hitboxes: the picture toggles play, the bar
                    // seeks and the small button toggles; the picture box is listed first, so its
                    // inclusive bottom edge takes clicks on the shared boundary row.
                    if (video != null && !video.looping()) {
                        int videoHeight = layout.media().videoHeight();
                        videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft, mediaTop, layout.media().displayWidth(), videoHeight, mediaLeft, layout.media().displayWidth()));
                        int barLeft = mediaLeft + CHAT_VIDEO_PLAY_WIDTH + 2;
                        // The seek area starts 2 pixels right of the play button and is at least 8
                        // wide; a 176-wide video gives 158.
                        int barWidth = Math.max(8, layout.media().displayWidth() - CHAT_VIDEO_PLAY_WIDTH - 4);
                        videoHitboxes.add(new VideoControlHitbox(video, true, barLeft, mediaTop + videoHeight, barWidth, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                        videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft, mediaTop + videoHeight, CHAT_VIDEO_PLAY_WIDTH, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                    } else if (layout.media().clickUri() != null) {
                        linkHitboxes.add(new LinkHitbox(layout.media().clickUri(), mediaLeft, mediaTop, layout.media().displayWidth(), layout.media().displayHeight()));
                    }
                    // Content moves down past the media, with the media gap added only when text
                    // lines follow.
                    contentY += layout.media().displayHeight();
                    if (!layout.lines().isEmpty()) {
                        contentY += CHAT_MEDIA_GAP;
                    }
                }
                if (layout.invite() != null) {
                    int inviteLeft = layout.left() + CHAT_BUBBLE_PADDING;
                    int inviteTop = contentY;
                    renderInviteCard(context, layout.invite(), inviteLeft, inviteTop);
                    inviteHitboxes.add(new InviteHitbox(
                            layout.invite().invite().inviteType(),
                            layout.invite().invite().joinCode(),
                            layout.invite().invite().serverName(),
                            layout.invite().invite().serverAddress(),
                            inviteLeft,
                            inviteTop,
                            layout.invite().width(),
                            layout.invite().height()
                    ));
                    contentY += layout.invite().height();
                    if (!layout.lines().isEmpty()) {
                        contentY += CHAT_INVITE_GAP;
                    }
                }
                for (int lineIndex = 0; lineIndex < layout.lines().size(); lineIndex++) {
                    MessageLineLayout line = layout.lines().get(lineIndex);
                    // Link segments are hover-tested against the current mouse each frame; a
                    // hovered link is drawn underlined in the plain text colour instead of the
                    // link colour.
                    int lineY = contentY + lineIndex * CHAT_LINE_HEIGHT;
                    for (RenderedSegment segment : line.segments()) {
                        int segmentX = layout.left() + CHAT_BUBBLE_PADDING + segment.xOffset();
                        boolean hovered = segment.uri() != null
                                && mouseX >= segmentX
                                && mouseX <= segmentX + segment.width()
                                && mouseY >= lineY
                                && mouseY <= lineY + CHAT_LINE_HEIGHT;
                        int color = segment.uri() == null ? 0xFFFFFFFF : hovered ? 0xFFFFFFFF : 0xFFBFD8FF;
                        Component segmentText = Component.literal(segment.text());
                        if (hovered) {
                            segmentText = segmentText.copy().withStyle(style -> style.withUnderlined(true));
                        }
                        context.text(this.font, segmentText, segmentX, lineY, color);
                        if (segment.uri() != null) {
                            linkHitboxes.add(new LinkHitbox(segment.uri(), segmentX, lineY, segment.width(), CHAT_LINE_HEIGHT));
                        }
                    }
                }
                // Heads sit beside the bubble's bottom edge, right of own messages and left of
                // others, with a half-size time label above that is kept from rising above the
                // chat area.
                if (layout.message().showHead()) {
                    int headX = layout.message().ownMessage() ? layout.right() + CHAT_HEAD_GAP : layout.left() - CHAT_HEAD_GAP - CHAT_HEAD_SIZE;
                    int headY = bubbleBottom - CHAT_HEAD_SIZE;
                    String timeLabel = formatChatTimestamp(layout.message().timestamp());
                    if (!timeLabel.isBlank()) {
                        int scaledTimeWidth = Math.max(1, Math.round(this.font.width(timeLabel) * CHAT_HEAD_TIME_SCALE));
                        int scaledTimeHeight = Math.max(1, Math.round(this.font.lineHeight * CHAT_HEAD_TIME_SCALE));
                        // The label is centred over the head; a 40-pixel label scales to 20, so
                        // timeX is headX + (14 - 20) / 2 = headX - 3.
                        int timeX = headX + (CHAT_HEAD_SIZE - scaledTimeWidth) / 2;
                        int timeY = Math.max(areaTop, headY - scaledTimeHeight - CHAT_HEAD_TIME_GAP);
                        context.pushScale(CHAT_HEAD_TIME_SCALE);
                        context.text(this.font, Component.literal(timeLabel), Math.round(timeX / CHAT_HEAD_TIME_SCALE), Math.round(timeY / CHAT_HEAD_TIME_SCALE), 0xFFB9C3D0);
                        context.pop();
                    }
                    // resolveSkinTextures returns a default skin until a download finishes, so
                    // heads change once skins arrive.
                    context.playerFace(resolveSkinTextures(layout.message().senderProfileId(), layout.message().senderName()), headX, headY, CHAT_HEAD_SIZE);
                }
                currentY -= CHAT_BUBBLE_SPACING;
            }
        } finally {
            context.disableScissor();
        }

        // Hitboxes are published only after the whole pass, so clicks use a complete set from one
        // frame.
        renderedLinks = linkHitboxes;
        renderedInvites = inviteHitboxes;
        renderedVideoControls = videoHitboxes;
        if (chatScrollMax > 0) {
            int trackTop = areaTop + 6;
            int trackBottom = areaBottom - 6;
            int trackHeight = trackBottom - trackTop;
            // Thumb height is proportional to visible content, at least 18. Its position is
            // inverted so offset 0 sits at the bottom: track 200, viewport 300, content 600 gives
            // thumb 100 and travel 100, and offset 150 of 300 puts it at top plus 50.
            int thumbHeight = Math.max(18, (int) ((double) viewportHeight / Math.max(contentHeight, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            int thumbY = trackTop + thumbTravel - (int) ((double) chatScrollOffset / chatScrollMax * thumbTravel);
            chatScrollbarState = new ScrollbarState(areaRight - 6, areaRight - 2, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
            context.fill(areaRight - 5, trackTop, areaRight - 3, trackBottom, 0x33000000);
            context.fill(areaRight - 6, thumbY, areaRight - 2, thumbY + thumbHeight, 0x88FFFFFF);
        } else {
            chatScrollbarState = null;
        }
    }

    /**
     * Inverse of the render mapping: a thumb at the bottom gives ratio 0 and offset 0, the newest
     * messages; at the top it gives ratio 1 and chatScrollMax.
     */
    private void updateChatScrollFromMouse(double mouseY) {
        if (chatScrollbarState == null || chatScrollMax <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - chatScrollbarGrabOffset, chatScrollbarState.trackTop(), chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight());
        double ratio = (double) (chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight() - thumbTop) / chatScrollbarState.thumbTravel();
        chatScrollOffset = clamp((int) Math.round(ratio * chatScrollMax), 0, chatScrollMax);
    }

    /**
     * Bubble width is the widest of text lines, media and invite card plus padding on each side;
     * own messages are right-aligned against innerRight and others left-aligned.
     */
    private MessageBubbleLayout buildBubbleLayout(DisplayedChatMessage message, int innerLeft, int innerRight, int innerWidth) {
        // Text wraps at 64 pixels less than the inner width but never below 120, even in narrow
        // windows.
        int maxTextWidth = Math.max(120, innerWidth - 64);
        List<MessageLineLayout> lines = wrapMessageSegments(message.message(), maxTextWidth);
        int longestLineWidth = lines.stream().mapToInt(MessageLineLayout::width).max().orElse(0);
        ChatMediaLayout mediaLayout = buildMediaLayout(message.media(), maxTextWidth);
        ChatInviteLayout inviteLayout = buildInviteLayout(message.invite(), maxTextWidth);
        int bubbleContentWidth = Math.max(longestLineWidth, Math.max(mediaLayout == null ? 0 : mediaLayout.displayWidth(), inviteLayout == null ? 0 : inviteLayout.width()));
        int bubbleWidth = bubbleContentWidth + CHAT_BUBBLE_PADDING * 2;
        int bubbleLeft = message.ownMessage() ? innerRight - bubbleWidth : innerLeft;
        // wrapMessageSegments returns at least one line, so media-only messages still add one
        // empty line and the gap; one line with 176 by 99 media gives 12 + 10 + 99 + 6 = 127.
        int textHeight = lines.isEmpty() ? 0 : lines.size() * CHAT_LINE_HEIGHT;
        int mediaHeight = mediaLayout == null ? 0 : mediaLayout.displayHeight();
        int inviteHeight = inviteLayout == null ? 0 : inviteLayout.height();
        int gapHeight = mediaLayout == null || textHeight <= 0 ? 0 : CHAT_MEDIA_GAP;
        int inviteGapHeight = inviteLayout == null || textHeight <= 0 ? 0 : CHAT_INVITE_GAP;
        int bubbleHeight = CHAT_BUBBLE_PADDING * 2 + textHeight + mediaHeight + inviteHeight + gapHeight + inviteGapHeight;
        // Pending echoes get their own colour; otherwise own and received messages are told apart
        // by colour.
        int bubbleColor = message.pending() ? 0xCC5E7694 : message.ownMessage() ? 0xCC2A62B8 : 0xCC214981;
        return new MessageBubbleLayout(message, bubbleLeft, bubbleLeft + bubbleWidth, bubbleHeight, bubbleColor, lines, mediaLayout, inviteLayout);
    }

    /**
     * Server messages come first in their order, then echoes for the viewed conversation, so
     * echoes always show as the newest; a message counts as own when its sender name matches the
     * client user's name.
     */
    private List<DisplayedChatMessage> collectDisplayedMessages(BackendClient.FriendResult selectedFriend) {
        List<DisplayedChatMessage> displayedMessages = new ArrayList<>(chatMessages.size() + pendingOutgoingMessages.size());
        for (BackendClient.ChatMessageResult message : chatMessages) {
            displayedMessages.add(new DisplayedChatMessage(
                    message.fromPlayerName(),
                    resolveDisplayedProfileId(message.fromPlayerProfileId(), message.fromPlayerName(), selectedFriend),
                    displayedChatText(message.message(), message.media()),
                    message.fromPlayerName().equalsIgnoreCase(currentClientPlayerName()),
                    false,
                    message.media(),
                    message.invite(),
                    firstNonBlank(message.dispatchAt(), message.createdAt()),
                    false
            ));
        }
        String conversationKey = normalizeName(viewedConversationKey());
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(conversationKey)) {
                continue;
            }
            displayedMessages.add(new DisplayedChatMessage(
                    pendingMessage.playerName(),
                    resolveDisplayedProfileId(pendingMessage.profileId(), pendingMessage.playerName(), selectedFriend),
                    displayedChatText(pendingMessage.message(), pendingMessage.media()),
                    true,
                    pendingMessage.pending(),
                    pendingMessage.media(),
                    pendingMessage.invite(),
                    firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()),
                    false
            ));
        }
        // Only the last message of a run from the same speaker shows the head.
        List<DisplayedChatMessage> groupedMessages = new ArrayList<>(displayedMessages.size());
        for (int index = 0; index < displayedMessages.size(); index++) {
            DisplayedChatMessage current = displayedMessages.get(index);
            // A head is shown on the last message of each run by one speaker: for senders A, A, B
            // the second and third messages get heads.
            boolean showHead = index == displayedMessages.size() - 1 || !current.sameSpeaker(displayedMessages.get(index + 1));
            groupedMessages.add(current.withShowHead(showHead));
        }
        return groupedMessages;
    }

    /**
     * Only the first entry with the same local id is replaced; if the echo was already pruned
     * nothing changes.
     */
    private void replacePendingMessage(PendingOutgoingMessage previous, PendingOutgoingMessage updated) {
        for (int index = 0; index < pendingOutgoingMessages.size(); index++) {
            if (pendingOutgoingMessages.get(index).sameMessage(previous)) {
                pendingOutgoingMessages.set(index, updated);
                return;
            }
        }
    }

    /**
     * No layout, and so no space in the bubble, is produced for media without a proxy URL or whose
     * key has failed.
     */
    private ChatMediaLayout buildMediaLayout(BackendClient.ChatMediaResult media, int maxTextWidth) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || chatMediaFailed(media)) {
            return null;
        }
        EmbeddedMediaTexture texture = resolveEmbeddedMedia(media);
        // Placeholder dimensions are used until the texture exists, so the bubble resizes when
        // loading finishes.
        int sourceWidth = texture == null ? CHAT_MEDIA_PLACEHOLDER_WIDTH : texture.width();
        int sourceHeight = texture == null ? CHAT_MEDIA_PLACEHOLDER_HEIGHT : texture.height();
        int[] scaledSize = scaleMedia(sourceWidth, sourceHeight, Math.min(maxTextWidth, CHAT_MEDIA_MAX_WIDTH), CHAT_MEDIA_MAX_HEIGHT);
        // The control bar's 16 pixels are added only for a non-looping video: displayHeight
        // includes the bar and videoHeight does not.
        int controlsHeight = texture != null && texture.video() != null && !texture.video().looping() ? CHAT_VIDEO_CONTROLS_HEIGHT : 0;
        return new ChatMediaLayout(media, texture, scaledSize[0], scaledSize[1] + controlsHeight, scaledSize[1], safeUri(media.originalUrl()), false);
    }

    /**
     * A card is built only for a world invite with a join code or a server invite with an address;
     * other invites show no card.
     */
    private ChatInviteLayout buildInviteLayout(BackendClient.ChatInviteResult invite, int maxTextWidth) {
        if (invite == null) {
            return null;
        }
        boolean worldInvite = "world".equals(invite.inviteType()) && invite.joinCode() != null && !invite.joinCode().isBlank();
        boolean serverInvite = "server".equals(invite.inviteType()) && invite.serverAddress() != null && !invite.serverAddress().isBlank();
        if (!worldInvite && !serverInvite) {
            return null;
        }
        return new ChatInviteLayout(invite, Math.min(maxTextWidth, CHAT_INVITE_MAX_WIDTH), CHAT_INVITE_HEIGHT);
    }

    /**
     * A dark box with a bottom strip 14 pixels tall holding the join prompt; the title and detail
     * text depend on the invite type.
     */
    private void renderInviteCard(Draw context, ChatInviteLayout invite, int x, int y) {
        context.fill(x, y, x + invite.width(), y + invite.height(), 0x66000000);
        context.fill(x, y + invite.height() - 14, x + invite.width(), y + invite.height(), 0xAA3EA65A);
        boolean worldInvite = "world".equals(invite.invite().inviteType());
        String title = worldInvite ? "World Invite" : "Server Invite";
        // Names are trimmed to 18 characters, with fallbacks when the host or server name is
        // missing.
        String detail = worldInvite
                ? trimLine(invite.invite().hostPlayerName() == null ? "Friend" : invite.invite().hostPlayerName(), 18)
                : trimLine(invite.invite().serverName() == null || invite.invite().serverName().isBlank() ? "Friend Server" : invite.invite().serverName(), 18);
        context.text(this.font, Component.literal(title), x + CHAT_BUBBLE_PADDING, y + 6, 0xFFFFFFFF);
        context.text(this.font, Component.literal(detail), x + CHAT_BUBBLE_PADDING, y + 18, 0xFFD8E9FF);
        context.text(this.font, Component.literal("Click to Join"), x + CHAT_BUBBLE_PADDING, y + invite.height() - 11, 0xFFFFFFFF);
    }

    /**
     * Four outcomes: a failure panel, a loading panel, an empty box when no frame is available
     * yet, or the current frame plus controls or a badge.
     */
    private void renderEmbeddedMedia(Draw context, ChatMediaLayout media, int x, int y) {
        if (media.failed()) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x66000000);
            context.centeredText(this.font, Component.literal("Can't load media"), x + media.displayWidth() / 2, y + media.displayHeight() / 2 - 4, 0xFFFF8080);
            return;
        }
        if (media.texture() == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            context.centeredText(this.font, Component.literal("Loading media"), x + media.displayWidth() / 2, y + media.displayHeight() / 2 - 4, 0xFFA0A0A0);
            return;
        }
        Identifier frameTexture = media.texture().currentFrameTexture(this.minecraft);
        if (frameTexture == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            return;
        }
        int videoHeight = media.videoHeight();
        // The whole texture is blitted scaled into the display box, and the scissor limits it to
        // the picture area above the control bar.
        context.enableScissor(x, y, x + media.displayWidth(), y + videoHeight);
        try {
            context.blit(frameTexture, x, y, 0.0F, 0.0F, media.displayWidth(), videoHeight, media.texture().width(), media.texture().height(), media.texture().width(), media.texture().height());
        } finally {
            context.disableScissor();
        }
        ChatVideoPlayer video = media.video();
        if (video != null && !video.looping()) {
            renderVideoControls(context, video, x, y, media.displayWidth(), videoHeight);
        } else {
            // Looping media and still images get a small corner badge when mediaBadgeLabel returns
            // one.
            String badge = mediaBadgeLabel(media.media());
            if (badge != null) {
                int badgeWidth = this.font.width(badge) + 6;
                int badgeLeft = x + 2;
                int badgeTop = y + 2;
                context.fill(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + 10, 0xAA000000);
                context.text(this.font, Component.literal(badge), badgeLeft + 3, badgeTop + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * A centred play overlay is drawn while paused; the bar below shows a toggle glyph and a
     * progress track. A 150-pixel track at progress 0.4 fills 60 pixels, with a small knob at the
     * fill end.
     */
    private void renderVideoControls(Draw context, ChatVideoPlayer video, int x, int y, int width, int videoHeight) {
        if (!video.playing()) {
            int playSize = 18;
            int playLeft = x + (width - playSize) / 2;
            int playTop = y + (videoHeight - playSize) / 2;
            context.fill(playLeft, playTop, playLeft + playSize, playTop + playSize, 0xAA000000);
            context.text(this.font, Component.literal(">"), playLeft + 6, playTop + 5, 0xFFFFFFFF);
        }
        int barTop = y + videoHeight;
        context.fill(x, barTop, x + width, barTop + CHAT_VIDEO_CONTROLS_HEIGHT, 0xCC111111);
        context.text(this.font, Component.literal(video.playing() ? "||" : ">"), x + 3, barTop + 4, 0xFFFFFFFF);
        int trackLeft = x + CHAT_VIDEO_PLAY_WIDTH + 2;
        int trackRight = x + width - 3;
        int trackY = barTop + 7;
        context.fill(trackLeft, trackY, trackRight, trackY + 3, 0xFF3A3A3A);
        int filled = trackLeft + Math.round((trackRight - trackLeft) * video.progress());
        context.fill(trackLeft, trackY, Math.max(trackLeft, filled), trackY + 3, 0xFF6CB6FF);
        context.fill(Math.max(trackLeft, filled) - 1, trackY - 2, Math.max(trackLeft, filled) + 2, trackY + 5, 0xFFFFFFFF);
    }

    /**
     * Media loops when its kind is gif, or when it is marked animated and its original URL
     * contains one of these host fragments or the gif extension.
     */
    private static boolean isLoopingChatMedia(BackendClient.ChatMediaResult media) {
        if (media == null) return false;
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("gif")) return true;
        String original = media.originalUrl() == null ? "" : media.originalUrl().toLowerCase();
        return media.animated() && (
                original.contains("giphy.")
                        || original.contains("tenor.")
                        || original.contains("klipy.")
                        || original.contains(".gif")
                        || original.contains("makeagif.")
                        || original.contains("gifer."));
    }

    /**
     * A video kind wins over animated or gif, which share the same badge; other media gets none.
     */
    private static String mediaBadgeLabel(BackendClient.ChatMediaResult media) {
        if (media == null) return null;
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("video")) return "VIDEO";
        if (media.animated() || (kind != null && kind.equalsIgnoreCase("gif"))) return "GIF";
        return null;
    }

    /**
     * Called from layout on every frame: returns the cached texture, or null for a failed or
     * loading key; the first call for a key starts a background download and also returns null, so
     * a placeholder shows until a later frame finds the texture.
     */
    private EmbeddedMediaTexture resolveEmbeddedMedia(BackendClient.ChatMediaResult media) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || this.minecraft == null) {
            return null;
        }
        String mediaKey = mediaCacheKey(media);
        EmbeddedMediaTexture cached = resolvedChatMedia.get(mediaKey);
        if (cached != null) {
            return cached;
        }
        if (failedChatMedia.contains(mediaKey)) {
            return null;
        }
        // add returns false when a download for this key is already running, so no second one
        // starts.
        if (!mediaFetchesInFlight.add(mediaKey)) {
            return null;
        }

        // A name-based UUID of the key without dashes gives a lowercase hex string that is valid
        // in a texture identifier path.
        String cacheKey = UUID.nameUUIDFromBytes(mediaKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        // Download and decode run on the common pool; registration moves to the client thread,
        // where the texture manager and cache fields are used.
        CompletableFuture.supplyAsync(() -> downloadEmbeddedMedia(media)).whenComplete((payload, throwable) -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                // The in-flight mark is cleared before checking the result, so success and failure
                // both release the key.
                mediaFetchesInFlight.remove(mediaKey);
                if (throwable != null || payload == null) {
                    FriendMod.LOGGER.warn("Failed to download chat media from {}", media.proxyUrl(), throwable);
                    failedChatMedia.add(mediaKey);
                    return;
                }
                EmbeddedMediaTexture texture = registerEmbeddedMedia(cacheKey, payload);
                if (texture == null) {
                    FriendMod.LOGGER.warn("Failed to register chat media from {}", media.proxyUrl());
                    failedChatMedia.add(mediaKey);
                    return;
                }
                resolvedChatMedia.put(mediaKey, texture);
            });
        });
        return null;
    }

    /**
     * Detection order: video by content type or byte check, then GIF by content type or signature,
     * then any still image ImageIO can read; any exception gives null, which the caller records as
     * a failure.
     */
    private DecodedMediaPayload downloadEmbeddedMedia(BackendClient.ChatMediaResult media) {
        String proxyUrl = media.proxyUrl();
        boolean looping = isLoopingChatMedia(media);
        try {
            BackendClient.MediaDownload download = backendClient.downloadMedia(proxyUrl);
            String contentType = download.contentType() == null ? "application/octet-stream" : download.contentType().toLowerCase();
            if (contentType.contains("friendmod-video") || ChatVideoPlayer.isVideoBytes(download.body())) {
                ChatVideoPlayer video;
                // Streamed parsing is used only when the download is flagged as a stream and has a
                // positive chunk length; the player then fetches more data through the backend
                // client.
                if (download.stream() && download.chunkMs() > 0) {
                    video = ChatVideoPlayer.parseStream(download.body(), download.durationMs(), download.chunkMs(), proxyUrl, backendClient);
                } else {
                    video = ChatVideoPlayer.parse(download.body());
                }
                if (video == null) {
                    FriendMod.LOGGER.warn("Rejected chat video pack from {} ({} bytes)", proxyUrl, download.body().length);
                }
                return video == null ? null : DecodedMediaPayload.video(video, looping);
            }
            if (contentType.startsWith("image/gif") || isGifBytes(download.body())) {
                return decodeGif(download.body());
            }
            BufferedImage image = readStillImage(download.body());
            if (image == null) {
                FriendMod.LOGGER.warn("Chat media from {} was not a readable image ({})", proxyUrl, contentType);
                return null;
            }
            BufferedImage scaled = scaleBufferedImage(image, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT);
            // A still image becomes a single frame with a nominal 100 ms duration.
            return DecodedMediaPayload.images(List.of(scaled), List.of(100), scaled.getWidth(), scaled.getHeight());
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Chat media download failed for {}", proxyUrl, exception);
            return null;
        }
    }

    /**
     * A video gets one texture id attached to its player, and looping videos start playing
     * straight away; images get one dynamic texture per frame, suffixed by frame index. Any
     * failure returns null.
     */
    private EmbeddedMediaTexture registerEmbeddedMedia(String cacheKey, DecodedMediaPayload payload) {
        try {
            if (payload.video() != null) {
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_video");
                payload.video().attachTexture(this.minecraft, textureId, cacheKey);
                if (payload.looping()) {
                    payload.video().setLooping(true);
                    payload.video().play(this.minecraft);
                }
                return new EmbeddedMediaTexture(List.of(textureId), List.of(), payload.width(), payload.height(), payload.video());
            }
            List<Identifier> frameTextures = new ArrayList<>(payload.frames().size());
            for (int index = 0; index < payload.frames().size(); index++) {
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_" + index);
                this.minecraft.getTextureManager().register(
                        textureId,
                        SkinCompat.dynamicTexture("friendmod-chat-media-" + cacheKey + "-" + index, nativeImageFromBuffered(payload.frames().get(index)))
                );
                frameTextures.add(textureId);
            }
            return new EmbeddedMediaTexture(frameTextures, payload.frameDurationsMs(), payload.width(), payload.height(), null);
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to register chat media {}", cacheKey, exception);
            return null;
        }
    }

    /**
     * Composites frames onto a canvas the size of the first frame, applying each frame's disposal
     * method, so every stored frame is a full picture. Returns null when no reader exists, the
     * canvas is empty or too large, nothing decodes, or any step throws.
     */
    private static DecodedMediaPayload decodeGif(byte[] gifBytes) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // Input is not seek-forward-only, so getNumImages(true) can scan the whole stream
                // and frames can then be read by index.
                reader.setInput(stream, false, false);
                int frameCount = reader.getNumImages(true);
                if (frameCount <= 0) {
                    return null;
                }

                int canvasWidth = reader.getWidth(0);
                int canvasHeight = reader.getHeight(0);
                if (canvasWidth <= 0 || canvasHeight <= 0) {
                    return null;
                }
                if (!withinSourcePixelBudget(canvasWidth, canvasHeight)) {
                    return null;
                }

                int frameLimit = Math.min(frameCount, CHAT_GIF_MAX_FRAMES);
                List<BufferedImage> frames = new ArrayList<>(frameLimit);
                List<Integer> delays = new ArrayList<>(frameLimit);
                BufferedImage composedFrame = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                Rectangle previousBounds = null;
                String previousDisposal = "none";
                BufferedImage restoreSnapshot = null;

                for (int index = 0; index < frameLimit; index++) {
                    // Apply the previous frame's disposal method before drawing the next frame.
                    if ("restoreToBackgroundColor".equals(previousDisposal) && previousBounds != null) {
                        Graphics2D graphics = composedFrame.createGraphics();
                        try {
                            graphics.setComposite(AlphaComposite.Clear);
                            graphics.fillRect(previousBounds.x, previousBounds.y, previousBounds.width, previousBounds.height);
                        } finally {
                            graphics.dispose();
                        }
                    } else if ("restoreToPrevious".equals(previousDisposal) && restoreSnapshot != null) {
                        composedFrame = copyBufferedImage(restoreSnapshot);
                    }

                    GifFrameMetadata metadata = readGifFrameMetadata(reader, index);
                    if (metadata == null) {
                        // Frames whose metadata cannot be read are drawn at the origin with no
                        // disposal and a 100 ms delay.
                        metadata = new GifFrameMetadata(0, 0, canvasWidth, canvasHeight, "none", 100);
                    }

                    // Oversized or unreadable frames add no output frame, and the disposal state
                    // from the last drawn frame is left unchanged.
                    if (!withinSourcePixelBudget(reader.getWidth(index), reader.getHeight(index))) {
                        continue;
                    }
                    BufferedImage frame = reader.read(index);
                    if (frame == null) {
                        continue;
                    }

                    // A snapshot is taken before drawing only when this frame asks to be restored
                    // afterwards.
                    restoreSnapshot = "restoreToPrevious".equals(metadata.disposalMethod()) ? copyBufferedImage(composedFrame) : null;

                    Graphics2D graphics = composedFrame.createGraphics();
                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        graphics.drawImage(frame, metadata.left(), metadata.top(), null);
                    } finally {
                        graphics.dispose();
                    }

                    // The canvas is copied before scaling because scaleBufferedImage returns its
                    // input unchanged when it already fits, and later frames keep drawing onto the
                    // canvas.
                    frames.add(scaleBufferedImage(copyBufferedImage(composedFrame), CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT));
                    // Delays have a 50 ms floor: a stored delay of 2 hundredths becomes 20 ms and
                    // then 50.
                    delays.add(Math.max(50, metadata.delayMillis()));
                    // The disposal rectangle is the frame's size clipped to the canvas edges, at
                    // least 1 by 1.
                    previousBounds = new Rectangle(metadata.left(), metadata.top(), Math.max(1, Math.min(frame.getWidth(), canvasWidth - metadata.left())), Math.max(1, Math.min(frame.getHeight(), canvasHeight - metadata.top())));
                    previousDisposal = metadata.disposalMethod();
                }

                if (frames.isEmpty()) {
                    return null;
                }

                BufferedImage firstFrame = frames.get(0);
                return DecodedMediaPayload.images(frames, delays, firstFrame.getWidth(), firstFrame.getHeight());
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Header dimensions are checked against the pixel budget before the pixel data is decoded; a
     * null stream or no matching reader gives null.
     */
    private static BufferedImage readStillImage(byte[] bytes) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (stream == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                if (!withinSourcePixelBudget(reader.getWidth(0), reader.getHeight(0))) {
                    return null;
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    private static boolean withinSourcePixelBudget(int width, int height) {
        return width > 0 && height > 0 && (long) width * height <= CHAT_MEDIA_SOURCE_MAX_PIXELS;
    }

    /**
     * Reads position, size, delay and disposal from the standard GIF metadata tree; missing values
     * fall back, the delay defaults to 10 hundredths or 100 ms, and any exception returns null.
     */
    private static GifFrameMetadata readGifFrameMetadata(ImageReader reader, int frameIndex) {
        try {
            Node root = reader.getImageMetadata(frameIndex).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = findChildNode(root, "ImageDescriptor");
            Node graphicControl = findChildNode(root, "GraphicControlExtension");
            int left = parseGifMetadataInt(descriptor, "imageLeftPosition", 0);
            int top = parseGifMetadataInt(descriptor, "imageTopPosition", 0);
            int width = parseGifMetadataInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
            int height = parseGifMetadataInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
            // GIF delays are stored in hundredths of a second.
            int delayMillis = parseGifMetadataInt(graphicControl, "delayTime", 10) * 10;
            String disposalMethod = parseGifMetadataString(graphicControl, "disposalMethod", "none");
            return new GifFrameMetadata(left, top, width, height, disposalMethod, delayMillis);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Depth-first search that also checks the root itself, returning the first node with the given
     * name.
     */
    private static Node findChildNode(Node root, String name) {
        if (root == null) {
            return null;
        }
        if (Objects.equals(root.getNodeName(), name)) {
            return root;
        }
        for (int index = 0; index < root.getChildNodes().getLength(); index++) {
            Node child = root.getChildNodes().item(index);
            Node match = findChildNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * A missing or non-numeric attribute returns the fallback.
     */
    private static int parseGifMetadataInt(Node node, String attributeName, int fallback) {
        String value = parseGifMetadataString(node, attributeName, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String parseGifMetadataString(Node node, String attributeName, String fallback) {
        if (node == null || node.getAttributes() == null) {
            return fallback;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * Matches the six-byte signatures GIF87a and GIF89a.
     */
    private static boolean isGifBytes(byte[] bytes) {
        return bytes.length >= 6
                && bytes[0] == 'G'
                && bytes[1] == 'I'
                && bytes[2] == 'F'
                && bytes[3] == '8'
                && (bytes[4] == '7' || bytes[4] == '9')
                && bytes[5] == 'a';
    }

    /**
     * The image is converted by a PNG round trip; if that throws, pixels are copied one at a time
     * instead.
     */
    private static NativeImage nativeImageFromBuffered(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return NativeImage.read(output.toByteArray());
        } catch (Exception exception) {
            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    nativeImage.setPixel(x, y, image.getRGB(x, y));
                }
            }
            return nativeImage;
        }
    }

    private static BufferedImage nativeImageToBufferedImage(NativeImage image) {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                buffered.setRGB(x, y, image.getPixel(x, y));
            }
        }
        return buffered;
    }

    /**
     * Fits within the bounds keeping aspect ratio, never enlarges and keeps each side at least 24.
     * 640 by 480 into 176 by 132 uses scale 0.275 and gives 176 by 132; non-positive sizes give
     * the placeholder size.
     */
    private static int[] scaleMedia(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new int[]{CHAT_MEDIA_PLACEHOLDER_WIDTH, CHAT_MEDIA_PLACEHOLDER_HEIGHT};
        }
        double scale = Math.min((double) maxWidth / sourceWidth, (double) maxHeight / sourceHeight);
        scale = Math.min(scale, 1.0);
        return new int[]{Math.max(24, (int) Math.round(sourceWidth * scale)), Math.max(24, (int) Math.round(sourceHeight * scale))};
    }

    /**
     * The normalized original URL is preferred so copies of the same media share one cache entry;
     * otherwise the proxy URL is the key.
     */
    private static String mediaCacheKey(BackendClient.ChatMediaResult media) {
        String original = media.originalUrl();
        if (original != null && !original.isBlank()) {
            return normalizeUrl(original);
        }
        return media.proxyUrl();
    }

    private boolean chatMediaFailed(BackendClient.ChatMediaResult media) {
        return media != null && failedChatMedia.contains(mediaCacheKey(media));
    }

    /**
     * When the media failed the text keeps its link so the user still has something to click;
     * otherwise the embedded link is removed.
     */
    private String displayedChatText(String message, BackendClient.ChatMediaResult media) {
        if (chatMediaFailed(media)) {
            return message;
        }
        return stripEmbeddedMediaLink(message, media);
    }

    /**
     * Removes links equal to the media's original URL, compared after normalizing and
     * lower-casing, and any link containing the chat media path, then collapses runs of spaces or
     * tabs and of three or more newlines. For example text, link, two spaces, text becomes the two
     * words with one space.
     */
    private static String stripEmbeddedMediaLink(String message, BackendClient.ChatMediaResult media) {
        if (message == null || message.isBlank()) {
            return message;
        }
        String targetUrl = media == null || media.originalUrl() == null || media.originalUrl().isBlank()
                ? null
                : normalizeUrl(media.originalUrl()).toLowerCase();
        Matcher matcher = LINK_PATTERN.matcher(message);
        StringBuilder sanitized = new StringBuilder();
        int cursor = 0;
        while (matcher.find()) {
            String rawUrl = matcher.group();
            String normalizedUrl = normalizeUrl(rawUrl).toLowerCase();
            if (!normalizedUrl.equals(targetUrl) && !isFriendModMediaUrl(normalizedUrl)) {
                continue;
            }
            sanitized.append(message, cursor, matcher.start());
            cursor = matcher.end();
        }
        sanitized.append(message.substring(cursor));
        return sanitized.toString()
                .replaceAll("[ \\t]{2,}", " ")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }

    /**
     * Converts to ARGB first, returns it as is if within bounds, otherwise draws a bilinear-scaled
     * copy sized by scaleMedia.
     */
    private static BufferedImage scaleBufferedImage(BufferedImage image, int maxWidth, int maxHeight) {
        image = ensureArgbBufferedImage(image);
        if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
            return image;
        }
        int[] scaled = scaleMedia(image.getWidth(), image.getHeight(), maxWidth, maxHeight);
        BufferedImage output = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, scaled[0], scaled[1], null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Returns the same instance when already ARGB; copyBufferedImage below always makes a new
     * image.
     */
    private static BufferedImage ensureArgbBufferedImage(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    private static BufferedImage copyBufferedImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Returns a URI only when it parses and has both a scheme and a non-blank host; anything else
     * gives null, which leaves a link drawn but not clickable.
     */
    private static URI safeUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (uri.getScheme() == null || host == null || host.isBlank()) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Repeatedly strips trailing punctuation such as periods, commas, closing brackets and quotes
     * that the greedy link pattern picks up, then adds an https prefix when no http or https
     * prefix is present.
     */
    private static String cleanUrl(String value) {
        String trimmed = value == null ? "" : value.strip();
        while (!trimmed.isEmpty() && ".,);]>\"'".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return normalizeUrl(trimmed);
    }

    private static boolean isFriendModMediaUrl(String value) {
        String normalized = value == null ? "" : value.toLowerCase();
        return normalized.contains("/chat/media/");
    }

    /**
     * Greedy word wrap: newline tokens force a break, tokens wider than the line are split into
     * chunks, whitespace is dropped at line starts and where it would overflow. At least one line
     * is always returned, empty for empty text.
     */
    private List<MessageLineLayout> wrapMessageSegments(String message, int maxWidth) {
        List<MessageLineLayout> lines = new ArrayList<>();
        List<RenderedSegment> currentSegments = new ArrayList<>();
        int currentWidth = 0;

        for (MessageToken token : tokenizeMessage(message)) {
            if ("\n".equals(token.text())) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                continue;
            }

            if (token.width() > maxWidth && !token.whitespace()) {
                for (String chunk : splitToken(token.text(), maxWidth)) {
                    MessageToken splitToken = new MessageToken(chunk, token.uri(), false, this.font.width(chunk));
                    // A chunk that does not fit on a partly filled line starts a new line.
                    if (currentWidth > 0 && currentWidth + splitToken.width() > maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                    currentSegments.add(new RenderedSegment(splitToken.text(), splitToken.uri(), currentWidth, splitToken.width()));
                    currentWidth += splitToken.width();
                    // A chunk that fills the line closes it at once so the next chunk starts
                    // fresh.
                    if (currentWidth >= maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                }
                continue;
            }

            if (token.whitespace() && currentSegments.isEmpty()) {
                continue;
            }

            // Overflow starts a new line; whitespace that caused it is dropped rather than leading
            // the next line.
            if (currentWidth > 0 && currentWidth + token.width() > maxWidth) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                if (token.whitespace()) {
                    continue;
                }
            }

            currentSegments.add(new RenderedSegment(token.text(), token.uri(), currentWidth, token.width()));
            currentWidth += token.width();
        }

        if (!currentSegments.isEmpty() || lines.isEmpty()) {
            lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
        }
        return lines;
    }

    /**
     * Link matches become single tokens carrying a URI, null when the link does not parse, while
     * the text shown keeps the raw match including trailing punctuation; surrounding text is split
     * by addPlainTokens.
     */
    private List<MessageToken> tokenizeMessage(String message) {
        List<MessageToken> tokens = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(message);
        int cursor = 0;

        while (matcher.find()) {
            if (matcher.start() > cursor) {
                addPlainTokens(tokens, message.substring(cursor, matcher.start()));
            }
            String rawUrl = matcher.group();
            tokens.add(new MessageToken(rawUrl, safeUri(cleanUrl(rawUrl)), false, this.font.width(rawUrl)));
            cursor = matcher.end();
        }

        if (cursor < message.length()) {
            addPlainTokens(tokens, message.substring(cursor));
        }
        return tokens;
    }

    /**
     * Groups consecutive characters into word or whitespace runs; each newline becomes its own
     * zero-width token and ends the current run.
     */
    private void addPlainTokens(List<MessageToken> tokens, String plainText) {
        StringBuilder buffer = new StringBuilder();
        boolean whitespace = false;

        for (int index = 0; index < plainText.length(); index++) {
            char current = plainText.charAt(index);
            if (current == '\n') {
                flushToken(tokens, buffer, whitespace);
                tokens.add(new MessageToken("\n", null, false, 0));
                whitespace = false;
                continue;
            }

            boolean currentWhitespace = Character.isWhitespace(current);
            if (buffer.isEmpty()) {
                whitespace = currentWhitespace;
            } else if (whitespace != currentWhitespace) {
                flushToken(tokens, buffer, whitespace);
                whitespace = currentWhitespace;
            }
            buffer.append(current);
        }

        flushToken(tokens, buffer, whitespace);
    }

    private void flushToken(List<MessageToken> tokens, StringBuilder buffer, boolean whitespace) {
        if (buffer.isEmpty()) {
            return;
        }
        String text = buffer.toString();
        tokens.add(new MessageToken(text, null, whitespace, this.font.width(text)));
        buffer.setLength(0);
    }

    /**
     * Splits character by character so each chunk fits maxWidth, except that a single character
     * wider than maxWidth still forms its own chunk.
     */
    private List<String> splitToken(String token, int maxWidth) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < token.length(); index++) {
            char currentChar = token.charAt(index);
            if (!current.isEmpty() && this.font.width(current.toString() + currentChar) > maxWidth) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(currentChar);
        }
        if (!current.isEmpty()) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    /**
     * Bounds match the chat background drawn in renderForeground: x from 180 to width minus 12, y
     * from 52 to height minus 56.
     */
    private boolean isWithinChatArea(double mouseX, double mouseY) {
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        return mouseX >= rightLeft - 4 && mouseX <= this.width - 12 && mouseY >= 52.0D && mouseY <= this.height - 56;
    }

    private boolean isWithinFriendList(double mouseX, double mouseY) {
        return mouseX >= 8.0D && mouseX <= LEFT_PANE_WIDTH && mouseY >= friendListTop() && mouseY < friendListBottom();
    }

    /**
     * Uses the profile id, or the client user's own id when the name matches; with no id a default
     * skin is returned. A download result, or the default skin when it fails, is cached under the
     * key, so failures are not retried.
     */
    private PlayerSkin resolveSkinTextures(String profileId, String playerName) {
        UUID profileUuid = parseProfileUuid(profileId);
        if (profileUuid == null && this.minecraft != null && this.minecraft.getUser() != null && playerName.equalsIgnoreCase(this.minecraft.getUser().getName())) {
            profileUuid = this.minecraft.getUser().getProfileId();
        }
        if (profileUuid == null) {
            return SkinCompat.defaultSkin();
        }

        if (this.minecraft == null) {
            return DefaultPlayerSkin.get(profileUuid);
        }

        final UUID resolvedProfileUuid = profileUuid;
        // The key combines UUID and lower-cased name, so one profile seen under two names is
        // fetched twice.
        final String cacheKey = resolvedProfileUuid + ":" + playerName.toLowerCase();
        PlayerSkin cached = resolvedSkinTextures.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        if (!skinFetchesInFlight.add(cacheKey)) {
            return DefaultPlayerSkin.get(resolvedProfileUuid);
        }

        CompletableFuture.supplyAsync(() -> downloadSkinPayload(resolvedProfileUuid)).whenComplete((skinPayload, throwable) -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                skinFetchesInFlight.remove(cacheKey);
                PlayerSkin resolved = skinPayload != null
                        ? registerDownloadedSkin(cacheKey, resolvedProfileUuid, skinPayload)
                        : DefaultPlayerSkin.get(resolvedProfileUuid);
                resolvedSkinTextures.put(cacheKey, resolved);
            });
        });

        return DefaultPlayerSkin.get(resolvedProfileUuid);
    }

    /**
     * Order: the message's own id, then the client's id for own messages, then the selected
     * friend's id for that friend's messages; otherwise the blank or null value is returned as
     * given.
     */
    private String resolveDisplayedProfileId(String profileId, String senderName, BackendClient.FriendResult selectedFriend) {
        if (profileId != null && !profileId.isBlank()) {
            return profileId;
        }

        String currentPlayerName = currentClientPlayerName();
        if (!currentPlayerName.isBlank() && senderName.equalsIgnoreCase(currentPlayerName)) {
            return currentClientProfileId();
        }

        if (selectedFriend != null && senderName.equalsIgnoreCase(selectedFriend.playerName())) {
            return selectedFriend.playerProfileId();
        }

        return profileId;
    }

    private String currentClientProfileId() {
        if (this.minecraft != null && this.minecraft.getUser() != null && this.minecraft.getUser().getProfileId() != null) {
            // The id is compact lowercase hex, the form parseProfileUuid accepts and backend
            // profile ids are compared against.
            return this.minecraft.getUser().getProfileId().toString().replace("-", "").toLowerCase();
        }
        return "";
    }

    private String currentClientPlayerName() {
        if (this.minecraft != null && this.minecraft.getUser() != null && this.minecraft.getUser().getName() != null) {
            return this.minecraft.getUser().getName();
        }
        return "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Any standalone three-digit number in an error message is reported as the error code.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");

    /**
     * Unwraps one level of CompletionException. A message with a three-digit number gives, for
     * example, Failed to send message: Error 404; other messages are flattened to one line and cut
     * to 64 characters.
     */
    private static String formatError(String action, Throwable throwable) {
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        String message = root.getMessage();
        String actionLabel = switch (action) {
            case "refresh friends" -> "refresh friends list";
            case "load chat" -> "load chat";
            case "send chat" -> "send message";
            case "send invite" -> "send invite";
            case "refresh chat" -> "refresh chat";
            case "unfriend" -> "remove friend";
            default -> action;
        };
        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            if (matcher.find()) {
                return "Failed to " + actionLabel + ": Error " + matcher.group(1);
            }
            String trimmed = trimLine(message.replaceAll("[\\r\\n]+", " ").trim(), 64);
            if (!trimmed.isBlank()) {
                return "Failed to " + actionLabel + ": " + trimmed;
            }
        }
        return "Failed to " + actionLabel + ": Error";
    }

    /**
     * Keeps at most maxLength characters including the ellipsis: trimLine of a 10-character string
     * with limit 8 keeps 5 characters plus three dots.
     */
    private static String trimLine(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Only a lowercase http or https prefix is detected; anything else gets an https prefix.
     */
    private static String normalizeUrl(String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "https://" + value;
    }

    /**
     * Unknown or null statuses show as Offline, and statusColor likewise falls back to grey.
     */
    private static String formatPresenceLabel(String status) {
        return switch (normalizeName(status)) {
            case "online" -> "Online";
            case "away" -> "Away";
            case "do_not_disturb" -> "Do Not Disturb";
            default -> "Offline";
        };
    }

    private static int statusColor(String status) {
        return switch (normalizeName(status)) {
            case "online" -> 0xFFA0FFA0;
            case "away" -> 0xFFFFD966;
            case "do_not_disturb" -> 0xFFFF8B8B;
            default -> 0xFFA0A0A0;
        };
    }

    /**
     * Title top plus the scaled title height plus 12: with a 9-pixel line height and title top 62
     * this is 62 + round(22.8) = 85.
     */
    private int friendListTop() {
        return sidebarTitleTop() + Math.round(this.font.lineHeight * SIDEBAR_TITLE_SCALE + 12.0F);
    }

    private int friendListBottom() {
        return this.height - 104;
    }

    /**
     * At least one row is reported. At height 300 the list spans 85 to 196, so 111 / 24 gives 4
     * rows.
     */
    private int friendListVisibleRows() {
        return Math.max(1, (friendListBottom() - friendListTop()) / FRIEND_ROW_HEIGHT);
    }

    private int friendScrollMax() {
        return Math.max(0, sidebarEntries().size() - friendListVisibleRows());
    }

    private void clampFriendScroll() {
        friendScrollOffset = clamp(friendScrollOffset, 0, friendScrollMax());
    }

    /**
     * Returns true, consuming the event, whenever scrolling is possible, even at a limit; a real
     * change rebuilds the widgets so the visible rows update.
     */
    private boolean setFriendScrollOffset(int offset) {
        int next = clamp(offset, 0, friendScrollMax());
        if (next == friendScrollOffset) {
            return friendScrollMax() > 0;
        }
        friendScrollOffset = next;
        rebuildWidgets();
        return true;
    }

    /**
     * Thumb height follows the share of visible rows, at least 18, and offset 0 puts the thumb at
     * the top, unlike the chat scrollbar, which is inverted.
     */
    private void renderFriendScrollbar(Draw context) {
        int max = friendScrollMax();
        if (max <= 0) {
            friendScrollbarState = null;
            return;
        }

        int trackLeft = 158;
        int trackRight = 164;
        int trackTop = friendListTop();
        int trackBottom = friendListBottom();
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int visibleRows = friendListVisibleRows();
        int thumbHeight = Math.max(18, (int) ((double) visibleRows / Math.max(sidebarEntries().size(), 1) * trackHeight));
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        int thumbY = trackTop + (int) ((double) friendScrollOffset / max * thumbTravel);

        friendScrollbarState = new ScrollbarState(trackLeft, trackRight, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
        context.fill(trackLeft + 1, trackTop, trackRight - 1, trackBottom, 0x33000000);
        context.fill(trackLeft, thumbY, trackRight, thumbY + thumbHeight, 0x88FFFFFF);
    }

    /**
     * Maps thumb position to a row: with travel 80 and the thumb 40 below the track top, ratio 0.5
     * times a maximum of 6 gives row 3.
     */
    private void updateFriendScrollFromMouse(double mouseY) {
        if (friendScrollbarState == null || friendScrollMax() <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - friendScrollbarGrabOffset, friendScrollbarState.trackTop(), friendScrollbarState.trackBottom() - friendScrollbarState.thumbHeight());
        double ratio = (double) (thumbTop - friendScrollbarState.trackTop()) / friendScrollbarState.thumbTravel();
        setFriendScrollOffset((int) Math.round(ratio * friendScrollMax()));
    }

    private int sidebarTitleTop() {
        return sidebarControlsBottom() + 8;
    }

    private int sidebarControlsBottom() {
        return isPauseScreenParent() ? 30 : 54;
    }

    /**
     * A join code shows as hosting; a server name shows only when the option allows and otherwise
     * leaves the line blank; anything else reads as not hosting.
     */
    private String selectedFriendActivityLabel(BackendClient.FriendResult friend) {
        if (friend.currentWorldJoinCode() != null) {
            return "Hosting now: " + friend.currentWorldJoinCode();
        }
        if (friend.currentServerName() != null && !friend.currentServerName().isBlank()) {
            return socialManager.showFriendServers() ? "Playing on: " + friend.currentServerName() : "";
        }
        return "Not hosting a world.";
    }

    /**
     * Twelve-hour clock with AM or PM, applied in the system time zone.
     */
    private static final DateTimeFormatter CHAT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a");

    /**
     * Tries an offset date-time first, then a UTC instant; blank or unparseable input gives an
     * empty label, which hides the timestamp.
     */
    private static String formatChatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return "";
        }
        try {
            return OffsetDateTime.parse(timestamp)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
            try {
                return Instant.parse(timestamp)
                        .atZone(ZoneId.systemDefault())
                        .format(CHAT_TIME_FORMATTER);
            } catch (Exception ignoredAgain) {
                return "";
            }
        }
    }

    private static String firstNonBlank(String primary, String secondary) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        return secondary;
    }

    /**
     * Invites are possible when hosting a shared world or when connected to a remote server that
     * is not a friend-world relay.
     */
    private boolean canSendInvite() {
        return sessionController.activeInvite() != null || currentServerInviteTarget() != null;
    }

    /**
     * Only remote multiplayer counts: no level or an integrated server gives null. ServerData is
     * preferred, then the connection's raw address, and relay addresses are excluded.
     */
    private ServerInviteTarget currentServerInviteTarget() {
        if (this.minecraft == null || this.minecraft.level == null || this.minecraft.isLocalServer()) {
            return null;
        }

        ServerData server = this.minecraft.getCurrentServer();
        if (server == null && this.minecraft.getConnection() != null) {
            server = this.minecraft.getConnection().getServerData();
        }
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            if (isFriendWorldRelay(server.name, server.ip)) {
                return null;
            }
            String serverName = server.name == null || server.name.isBlank() ? "Current Server" : server.name;
            return new ServerInviteTarget(serverName, server.ip);
        }

        if (this.minecraft.getConnection() != null) {
            String address = this.minecraft.getConnection().getConnection().getLoggableAddress(false);
            if (address != null && !address.isBlank() && !isFriendWorldRelay("FriendMod Relay", address)) {
                return new ServerInviteTarget("Current Server", address);
            }
        }

        return null;
    }

    /**
     * A connection counts as a relay if its name is the relay name or its address equals any
     * friend's current world address, compared trimmed and lower-cased.
     */
    private boolean isFriendWorldRelay(String serverName, String serverAddress) {
        if (serverName != null && serverName.equalsIgnoreCase("FriendMod Relay")) {
            return true;
        }

        String normalizedCurrent = normalizeAddressValue(serverAddress);
        if (normalizedCurrent.isBlank()) {
            return false;
        }

        for (BackendClient.FriendResult friend : friends) {
            String friendWorldAddress = normalizeAddressValue(friend.currentWorldAddress());
            if (!friendWorldAddress.isBlank() && friendWorldAddress.equalsIgnoreCase(normalizedCurrent)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeAddressValue(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Echoes without a server id, still awaiting the send reply, are kept; those whose id appears
     * in the list are removed.
     */
    private void pruneDeliveredPendingMessages(List<BackendClient.ChatMessageResult> messages) {
        pendingOutgoingMessages.removeIf(pending -> pending.serverMessageId() != null && messages.stream().anyMatch(message -> message.messageId().equals(pending.serverMessageId())));
    }

    /**
     * Accepts dashed or compact 32-character ids and rebuilds the 8-4-4-4-12 dashed form; other
     * lengths or non-hex text give null.
     */
    private static UUID parseProfileUuid(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return null;
        }
        String compact = profileId.replace("-", "");
        if (compact.length() != 32) {
            return null;
        }
        String dashed = compact.substring(0, 8)
                + "-" + compact.substring(8, 12)
                + "-" + compact.substring(12, 16)
                + "-" + compact.substring(16, 20)
                + "-" + compact.substring(20);
        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Two blocking requests: the session server profile, whose base64 textures property decodes to
     * JSON holding the skin URL and model, then the skin image itself. A non-2xx status, missing
     * data or any exception gives null.
     */
    private static DownloadedSkinPayload downloadSkinPayload(UUID profileUuid) {
        try {
            String compactUuid = profileUuid.toString().replace("-", "");
            HttpRequest profileRequest = HttpRequest.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid))
                    .GET()
                    .build();
            HttpResponse<String> profileResponse = SKIN_HTTP_CLIENT.send(profileRequest, HttpResponse.BodyHandlers.ofString());
            if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = root.getAsJsonArray("properties");
            if (properties == null) {
                return null;
            }

            String encodedTextures = null;
            for (int index = 0; index < properties.size(); index++) {
                JsonObject property = properties.get(index).getAsJsonObject();
                if (property.has("name") && "textures".equals(property.get("name").getAsString())) {
                    encodedTextures = property.get("value").getAsString();
                    break;
                }
            }
            if (encodedTextures == null || encodedTextures.isBlank()) {
                return null;
            }

            String decodedTextures = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesRoot = JsonParser.parseString(decodedTextures).getAsJsonObject();
            JsonObject textures = texturesRoot.getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) {
                return null;
            }

            JsonObject skinObject = textures.getAsJsonObject("SKIN");
            String skinUrl = skinObject.get("url").getAsString();
            String modelMetadata = "default";
            if (skinObject.has("metadata")) {
                JsonObject metadata = skinObject.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")) {
                    modelMetadata = metadata.get("model").getAsString();
                }
            }

            HttpRequest skinRequest = HttpRequest.newBuilder(URI.create(skinUrl)).GET().build();
            HttpResponse<byte[]> skinResponse = SKIN_HTTP_CLIENT.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (skinResponse.statusCode() < 200 || skinResponse.statusCode() >= 300) {
                return null;
            }

            return new DownloadedSkinPayload(skinResponse.body(), modelMetadata);
        } catch (Exception exception) {
            return null;
        }
    }

    private PlayerSkin registerDownloadedSkin(String cacheKey, UUID profileUuid, DownloadedSkinPayload payload) {
        return SkinCompat.registerDownloaded(this.minecraft, cacheKey, profileUuid, payload.imageBytes(), payload.model());
    }

    private record DownloadedSkinPayload(byte[] imageBytes, String model) {
    }

    /**
     * sameSpeaker treats two messages as one run when the own flag, the normalized sender name and
     * the profile id all match.
     */
    private record DisplayedChatMessage(String senderName, String senderProfileId, String message, boolean ownMessage, boolean pending, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, String timestamp, boolean showHead) {
        private boolean sameSpeaker(DisplayedChatMessage other) {
            return this.ownMessage == other.ownMessage
                    && normalizeName(this.senderName).equals(normalizeName(other.senderName))
                    && Objects.equals(this.senderProfileId, other.senderProfileId);
        }

        private DisplayedChatMessage withShowHead(boolean showHead) {
            return new DisplayedChatMessage(senderName, senderProfileId, message, ownMessage, pending, media, invite, timestamp, showHead);
        }
    }

    /**
     * friendName holds the conversation key, a friend name or a group key; withServerState keeps
     * localId so sameMessage still matches the updated copy.
     */
    private record PendingOutgoingMessage(String localId, String profileId, String playerName, String friendName, String message, boolean pending, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, String serverMessageId, String createdAt, String dispatchAt) {
        private PendingOutgoingMessage withServerState(String serverMessageId, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, boolean queued, String createdAt, String dispatchAt) {
            return new PendingOutgoingMessage(localId, profileId, playerName, friendName, message, queued, media, invite, serverMessageId, createdAt, dispatchAt);
        }

        private boolean sameMessage(PendingOutgoingMessage other) {
            return Objects.equals(localId, other.localId);
        }
    }

    /**
     * Width is measured in font pixels when the token is made; whitespace marks runs that wrapping
     * may drop.
     */
    private record MessageToken(String text, URI uri, boolean whitespace, int width) {
    }

    private record ChatInviteLayout(BackendClient.ChatInviteResult invite, int width, int height) {
    }

    /**
     * xOffset is relative to the bubble's left padding, and the same value positions both the text
     * and its link hitbox.
     */
    private record RenderedSegment(String text, URI uri, int xOffset, int width) {
    }

    /**
     * displayHeight includes the video control bar when present; videoHeight is the picture height
     * alone.
     */
    private record ChatMediaLayout(BackendClient.ChatMediaResult media, EmbeddedMediaTexture texture, int displayWidth, int displayHeight, int videoHeight, URI clickUri, boolean failed) {
        private ChatVideoPlayer video() {
            return texture == null ? null : texture.video();
        }
    }

    private record MessageLineLayout(List<RenderedSegment> segments, int width) {
    }

    private record MessageBubbleLayout(DisplayedChatMessage message, int left, int right, int height, int bubbleColor, List<MessageLineLayout> lines, ChatMediaLayout media, ChatInviteLayout invite) {
    }

    private record ServerInviteTarget(String name, String address) {
    }

    /**
     * Hit tests here and in the other hitbox records use inclusive edges on all four sides.
     */
    private record LinkHitbox(URI uri, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record InviteHitbox(String inviteType, String joinCode, String serverName, String serverAddress, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * thumbTravel is at least 1 where these are built, so the drag mappings never divide by zero.
     */
    private record ScrollbarState(int left, int right, int trackTop, int trackBottom, int thumbTop, int thumbBottom, int thumbHeight, int thumbTravel) {
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= trackTop && mouseY <= trackBottom;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= thumbTop && mouseY <= thumbBottom;
        }
    }

    private record VideoControlHitbox(ChatVideoPlayer player, boolean seek, int x, int y, int width, int height, int barLeft, int barWidth) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Clamped to 0..1: with barLeft 100 and width 150, mouse x 175 gives 0.5.
         */
        private double ratio(double mouseX) {
            if (barWidth <= 0) return 0.0D;
            return Math.max(0.0D, Math.min(1.0D, (mouseX - barLeft) / barWidth));
        }
    }

    private record FriendConversation(String friendName, List<BackendClient.ChatMessageResult> messages) {
    }

    /**
     * Exactly one of friend or group is set, by the two factory methods.
     */
    private record SidebarEntry(BackendClient.FriendResult friend, BackendClient.GroupResult group) {
        private static SidebarEntry friend(BackendClient.FriendResult friend) {
            return new SidebarEntry(friend, null);
        }

        private static SidebarEntry group(BackendClient.GroupResult group) {
            return new SidebarEntry(null, group);
        }

        /**
         * Groups use their conversation key, friends their player name, matching the keys used for
         * unread tracking.
         */
        private String conversationKey() {
            return group != null ? group.conversationKey() : friend.playerName();
        }

        private String label() {
            return group != null ? "+ " + group.name() : friend.playerName();
        }

        private boolean selected(String friendName, String groupId) {
            if (group != null) return group.groupId().equals(groupId);
            return friend.playerName().equalsIgnoreCase(friendName);
        }
    }

    private record FriendRefreshResult(List<BackendClient.FriendResult> friends, List<BackendClient.ChatMessageResult> selectedChatMessages) {
    }

    /**
     * EMPTY is used for friends without activity and sorts after any real timestamp.
     */
    private record ConversationSortKey(String latestActivityAt) {
        private static final ConversationSortKey EMPTY = new ConversationSortKey("");
    }

    /**
     * Images carry frames and per-frame durations; video payloads carry the player and take their
     * size from it, with empty frame lists.
     */
    private record DecodedMediaPayload(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video, boolean looping) {
        private static DecodedMediaPayload images(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height) {
            return new DecodedMediaPayload(frames, frameDurationsMs, width, height, null, false);
        }

        private static DecodedMediaPayload video(ChatVideoPlayer video, boolean looping) {
            return new DecodedMediaPayload(List.of(), List.of(), video.width(), video.height(), video, looping);
        }
    }

    private record GifFrameMetadata(int left, int top, int width, int height, String disposalMethod, int delayMillis) {
    }

    /**
     * frameDurationsMs lines up with frameTextures by index; the video field is null for images.
     */
    private record EmbeddedMediaTexture(List<Identifier> frameTextures, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video) {
        /**
         * Animated images cycle by wall-clock time modulo the total duration, each frame at least
         * 50 ms, so copies of the same media stay in step. Durations 100, 50, 200 total 350; time
         * mod 350 of 120 passes frame 0 ending at 100 and picks frame 1, ending at 150.
         */
        private Identifier currentFrameTexture(Minecraft minecraft) {
            if (video != null) return video.currentFrameTexture(minecraft);
            if (frameTextures.isEmpty()) {
                return null;
            }
            if (frameTextures.size() == 1 || frameDurationsMs.isEmpty()) {
                return frameTextures.get(0);
            }

            long totalDuration = 0L;
            for (Integer duration : frameDurationsMs) {
                totalDuration += Math.max(50, duration == null ? 100 : duration);
            }
            if (totalDuration <= 0L) {
                return frameTextures.get(0);
            }

            long position = Util.getMillis() % totalDuration;
            long cursor = 0L;
            for (int index = 0; index < frameTextures.size(); index++) {
                cursor += Math.max(50, frameDurationsMs.get(Math.min(index, frameDurationsMs.size() - 1)));
                if (position < cursor) {
                    return frameTextures.get(index);
                }
            }
            return frameTextures.get(frameTextures.size() - 1);
        }
    }

}
