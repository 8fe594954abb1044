package px86.friendmod.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import px86.friendmod.config.FriendModConfig;

public final class BackendClient {
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(3);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration MEDIA_REQUEST_TIMEOUT = Duration.ofSeconds(60);
	private static final Type FRIEND_LIST_TYPE = new TypeToken<List<FriendResponse>>() {}.getType();
	private static final Type FRIEND_REQUEST_LIST_TYPE = new TypeToken<List<FriendRequestResponse>>() {}.getType();
	private static final Type FRIEND_WORLD_LIST_TYPE = new TypeToken<List<FriendWorldResponse>>() {}.getType();
	private static final Type CHAT_MESSAGE_LIST_TYPE = new TypeToken<List<ChatMessageResponse>>() {}.getType();
	private static final Type FEATURED_SERVER_LIST_TYPE = new TypeToken<List<FeaturedServerResponse>>() {}.getType();
	private static final Type NEWS_LIST_TYPE = new TypeToken<List<NewsResponse>>() {}.getType();
	private static final Type GROUP_LIST_TYPE = new TypeToken<List<GroupResponse>>() {}.getType();

	private final HttpClient httpClient;
	private final URI apiBaseUri;
	private final Gson gson;
	private final Object authLock = new Object();
	private final Object relayTokenLock = new Object();
	private volatile AuthenticatedSession cachedAuthenticatedSession;
	private volatile CompletableFuture<AuthenticatedSession> authSessionFuture;
	private volatile CachedRelayToken cachedRelayToken;
	private volatile CompletableFuture<RelayTokenResult> relayTokenFuture;
	private volatile String relayTokenFutureSessionId;

	private static HttpClient newBackendHttpClient() {
		return HttpClient.newBuilder()
				.connectTimeout(CONNECT_TIMEOUT)
				.version(HttpClient.Version.HTTP_1_1)
				.build();
	}

	public BackendClient() {
		this.httpClient = newBackendHttpClient();
		this.apiBaseUri = FriendModConfig.apiBaseUrl();
		this.gson = new Gson();
	}

	public SessionIdentity requireSessionAuth(Minecraft client) {
		if (client == null || client.getUser() == null) {
			throw new IllegalStateException("Sign in with a valid Minecraft account.");
		}

		User session = client.getUser();
		UUID profileUuid = session.getProfileId();
		String accessToken = session.getAccessToken();
		String playerName = session.getName();
		if (profileUuid == null || accessToken == null || accessToken.isBlank() || playerName == null || playerName.isBlank()) {
			throw new IllegalStateException("Sign in with a valid paid Minecraft account.");
		}

		return new SessionIdentity(playerName, profileUuid.toString().replace("-", "").toLowerCase(), profileUuid, accessToken);
	}

	public CompletableFuture<AuthenticatedSession> ensureAuthenticated(Minecraft client) {
		SessionIdentity identity;
		try {
			identity = requireSessionAuth(client);
		} catch (IllegalStateException exception) {
			return CompletableFuture.failedFuture(exception);
		}

		long now = epochSeconds();
		AuthenticatedSession cached = this.cachedAuthenticatedSession;
		if (cached != null && cached.matches(identity) && cached.expiresAt() - 15L > now) {
			return CompletableFuture.completedFuture(cached);
		}

		synchronized (this.authLock) {
			cached = this.cachedAuthenticatedSession;
			if (cached != null && cached.matches(identity) && cached.expiresAt() - 15L > now) {
				return CompletableFuture.completedFuture(cached);
			}
			if (this.authSessionFuture != null) {
				return this.authSessionFuture;
			}

			JsonObject challengePayload = new JsonObject();
			challengePayload.addProperty("player_name", identity.playerName());
			challengePayload.addProperty("profile_id", identity.profileId());

			CompletableFuture<AuthenticatedSession> future = this.postJson("/auth/challenge", challengePayload, AuthChallengeResponse.class)
					.thenCompose(challenge -> this.proveMinecraftSession(client, identity, challenge.server_id)
							.thenCompose(ignored -> {
								JsonObject completePayload = new JsonObject();
								completePayload.addProperty("challenge_id", challenge.challenge_id);
								completePayload.addProperty("player_name", identity.playerName());
								completePayload.addProperty("profile_id", identity.profileId());
								return this.postJson("/auth/complete", completePayload, AuthSessionResponse.class);
							}))
					.thenApply(response -> new AuthenticatedSession(response.player_name, response.profile_id, response.token, response.expires_at))
					.whenComplete((session, throwable) -> {
						synchronized (this.authLock) {
							if (throwable == null) {
								this.cachedAuthenticatedSession = session;
							}
							this.authSessionFuture = null;
						}
					});
			this.authSessionFuture = future;
			return future;
		}
	}

	public CompletableFuture<CreateSessionResult> createSession(Minecraft client) {
		return this.ensureAuthenticated(client).thenCompose(auth -> {
			JsonObject payload = new JsonObject();
			payload.addProperty("host_player_name", auth.playerName());
			payload.addProperty("region", "us-east");
			return this.postJson("/sessions/create", payload, auth, SessionResponse.class)
					.thenApply(BackendClient::toCreateSessionResult);
		});
	}

	public CompletableFuture<SessionLookupResult> lookupSession(String joinCode) {
		return this.getJson("/sessions/" + joinCode, SessionLookupResponse.class)
				.thenApply(BackendClient::toLookupResult);
	}

	public CompletableFuture<JoinSessionResult> joinSession(Minecraft client, String sessionId) {
		return this.ensureAuthenticated(client).thenCompose(auth -> {
			JsonObject payload = new JsonObject();
			payload.addProperty("player_name", auth.playerName());
			return this.postJson("/sessions/" + sessionId + "/join", payload, auth, JoinSessionResponse.class)
					.thenApply(BackendClient::toJoinResult);
		});
	}

	public CompletableFuture<SessionStatusResult> heartbeat(Minecraft client, String sessionId, boolean hostConnected) {
		return this.ensureAuthenticated(client).thenCompose(auth -> {
			JsonObject payload = new JsonObject();
			payload.addProperty("host_connected", hostConnected);
			return this.postJson("/sessions/" + sessionId + "/heartbeat", payload, auth, SessionResponse.class)
					.thenApply(BackendClient::toStatusResult);
		});
	}

	public CompletableFuture<Void> closeSession(Minecraft client, String sessionId) {
		return this.ensureAuthenticated(client).thenCompose(auth -> {
			HttpRequest request = this.requestBuilder("/sessions/" + sessionId)
					.header("Authorization", "Bearer " + auth.token())
					.DELETE()
					.build();
			return this.send(request, JsonObject.class).thenApply(ignored -> null);
		});
	}

	public CompletableFuture<RelayTokenResult> requestRelayToken(Minecraft client, String sessionId) {
		return this.ensureAuthenticated(client).thenCompose(auth -> {
			long now = epochSeconds();
			CachedRelayToken cached = this.cachedRelayToken;
			if (cached != null && cached.matches(sessionId, now + 10L)) {
				return CompletableFuture.completedFuture(cached.toResult());
			}

			synchronized (this.relayTokenLock) {
				cached = this.cachedRelayToken;
				if (cached != null && cached.matches(sessionId, now + 10L)) {
					return CompletableFuture.completedFuture(cached.toResult());
				}
				if (this.relayTokenFuture != null && sessionId.equals(this.relayTokenFutureSessionId)) {
					return this.relayTokenFuture;
				}

				JsonObject payload = new JsonObject();
				payload.addProperty("session_id", sessionId);
				payload.addProperty("role", "host");
				payload.addProperty("player_name", auth.playerName());

				CompletableFuture<RelayTokenResult> future = this.postJson("/relay/token", payload, auth, RelayTokenResponse.class)
						.thenApply(response -> new RelayTokenResult(
								sessionId,
								response.relay_host,
								response.relay_port,
								response.token,
								response.expires_at))
						.whenComplete((result, throwable) -> {
							synchronized (this.relayTokenLock) {
								if (throwable == null) {
									this.cachedRelayToken = CachedRelayToken.from(result);
								}
								this.relayTokenFuture = null;
								this.relayTokenFutureSessionId = null;
							}
						});
				this.relayTokenFuture = future;
				this.relayTokenFutureSessionId = sessionId;
				return future;
			}
		});
	}

	public CompletableFuture<Void> updatePresence(
			AuthenticatedSession auth,
			String status,
			String currentServerName,
			String currentServerAddress,
			String worldId,
			Integer posX,
			Integer posY,
			Integer posZ
	) {
		JsonObject payload = new JsonObject();
		payload.addProperty("status", status);
		if (currentServerName != null && !currentServerName.isBlank() && currentServerAddress != null && !currentServerAddress.isBlank()) {
			payload.addProperty("current_server_name", currentServerName);
			payload.addProperty("current_server_address", currentServerAddress);
		}
		if (worldId != null && !worldId.isBlank() && posX != null && posY != null && posZ != null) {
			payload.addProperty("world_id", worldId);
			payload.addProperty("pos_x", posX);
			payload.addProperty("pos_y", posY);
			payload.addProperty("pos_z", posZ);
		}
		return this.postJson("/presence", payload, auth, JsonObject.class)
				.thenApply(ignored -> null);
	}

	public CompletableFuture<List<FeaturedServerResult>> getFeaturedServers() {
		return this.<List<FeaturedServerResponse>>getJson("/servers/featured", FEATURED_SERVER_LIST_TYPE)
				.thenApply(list -> list == null ? List.<FeaturedServerResult>of() : list.stream().map(BackendClient::toFeaturedServerResult).toList())
				.exceptionally(throwable -> List.of());
	}

	public CompletableFuture<List<NewsResult>> getNews() {
		return this.<List<NewsResponse>>getJson("/news", NEWS_LIST_TYPE)
				.thenApply(list -> list == null ? List.<NewsResult>of() : list.stream()
						.map(BackendClient::toNewsResult)
						.filter(news -> news != null)
						.toList())
				.exceptionally(throwable -> List.of());
	}

	public CompletableFuture<List<FriendResult>> getFriends(AuthenticatedSession auth) {
		return this.<List<FriendResponse>>getJson("/friends", auth, FRIEND_LIST_TYPE)
				.thenApply(list -> list.stream().map(BackendClient::toFriendResult).toList());
	}

	public CompletableFuture<Void> unfriend(AuthenticatedSession auth, String friendName) {
		HttpRequest request = this.requestBuilder("/friends/" + friendName)
				.header("Authorization", "Bearer " + auth.token())
				.DELETE()
				.build();
		return this.send(request, JsonObject.class).thenApply(ignored -> null);
	}

	public CompletableFuture<FriendRequestResult> sendFriendRequest(AuthenticatedSession auth, String friendName) {
		JsonObject payload = new JsonObject();
		payload.addProperty("friend_name", friendName);
		return this.postJson("/friends/requests", payload, auth, FriendRequestResponse.class)
				.thenApply(BackendClient::toFriendRequestResult);
	}

	public CompletableFuture<List<FriendRequestResult>> getFriendRequests(AuthenticatedSession auth) {
		return this.<List<FriendRequestResponse>>getJson("/friends/requests", auth, FRIEND_REQUEST_LIST_TYPE)
				.thenApply(list -> list.stream().map(BackendClient::toFriendRequestResult).toList());
	}

	public CompletableFuture<FriendRequestResult> respondToFriendRequest(AuthenticatedSession auth, String requestId, boolean accept) {
		String path = accept ? "/friends/requests/" + requestId + "/accept" : "/friends/requests/" + requestId + "/reject";
		return this.postJson(path, new JsonObject(), auth, FriendRequestResponse.class)
				.thenApply(BackendClient::toFriendRequestResult);
	}

	public CompletableFuture<List<FriendWorldResult>> getFriendWorlds(AuthenticatedSession auth) {
		return this.<List<FriendWorldResponse>>getJson("/friends/worlds", auth, FRIEND_WORLD_LIST_TYPE)
				.thenApply(list -> list.stream().map(BackendClient::toFriendWorldResult).toList());
	}

	public CompletableFuture<List<ChatMessageResult>> getChatMessages(AuthenticatedSession auth, String friendName) {
		return this.<List<ChatMessageResponse>>getJson("/chat/" + friendName, auth, CHAT_MESSAGE_LIST_TYPE)
				.thenApply(list -> list.stream().map(this::toChatMessageResult).toList());
	}

	public CompletableFuture<ChatMessageResult> sendChatMessage(AuthenticatedSession auth, String friendName, String message) {
		JsonObject payload = new JsonObject();
		payload.addProperty("friend_name", friendName);
		payload.addProperty("message", message);
		return this.postJson("/chat", payload, auth, ChatMessageResponse.class).thenApply(this::toChatMessageResult);
	}

	public CompletableFuture<ChatMessageResult> sendWorldInvite(AuthenticatedSession auth, String friendName, String sessionId) {
		JsonObject payload = new JsonObject();
		payload.addProperty("friend_name", friendName);
		payload.addProperty("session_id", sessionId);
		return this.postJson("/chat/invite", payload, auth, ChatMessageResponse.class).thenApply(this::toChatMessageResult);
	}

	public CompletableFuture<ChatMessageResult> sendServerInvite(AuthenticatedSession auth, String friendName, String serverName, String serverAddress) {
		JsonObject payload = new JsonObject();
		payload.addProperty("friend_name", friendName);
		payload.addProperty("server_name", serverName);
		payload.addProperty("server_address", serverAddress);
		return this.postJson("/chat/invite", payload, auth, ChatMessageResponse.class).thenApply(this::toChatMessageResult);
	}

	public CompletableFuture<List<GroupResult>> getGroups(AuthenticatedSession auth) {
		return this.<List<GroupResponse>>getJson("/groups", auth, GROUP_LIST_TYPE)
				.thenApply(list -> list == null ? List.of() : list.stream().map(BackendClient::toGroupResult).toList());
	}

	public CompletableFuture<GroupResult> createGroup(AuthenticatedSession auth, String name, List<String> memberNames) {
		JsonObject payload = new JsonObject();
		if (name != null && !name.isBlank()) {
			payload.addProperty("name", name);
		}
		JsonArray members = new JsonArray();
		if (memberNames != null) {
			for (String memberName : memberNames) {
				if (memberName != null && !memberName.isBlank()) {
					members.add(memberName.trim());
				}
			}
		}
		payload.add("member_names", members);
		return this.postJson("/groups", payload, auth, GroupResponse.class)
				.thenApply(BackendClient::toGroupResult);
	}

	public CompletableFuture<GroupResult> addGroupMember(AuthenticatedSession auth, String groupId, String playerName) {
		JsonObject payload = new JsonObject();
		payload.addProperty("player_name", playerName);
		return this.postJson("/groups/" + groupId + "/members", payload, auth, GroupResponse.class)
				.thenApply(BackendClient::toGroupResult);
	}

	public CompletableFuture<Void> leaveGroup(AuthenticatedSession auth, String groupId) {
		HttpRequest request = this.requestBuilder("/groups/" + groupId + "/members/me")
				.header("Authorization", "Bearer " + auth.token())
				.DELETE()
				.build();
		return this.send(request, JsonObject.class).thenApply(ignored -> null);
	}

	public CompletableFuture<List<ChatMessageResult>> getGroupMessages(AuthenticatedSession auth, String groupId) {
		return this.<List<ChatMessageResponse>>getJson("/groups/" + groupId + "/messages", auth, CHAT_MESSAGE_LIST_TYPE)
				.thenApply(list -> list == null ? List.of() : list.stream().map(this::toChatMessageResult).toList());
	}

	public CompletableFuture<ChatMessageResult> sendGroupMessage(AuthenticatedSession auth, String groupId, String message) {
		JsonObject payload = new JsonObject();
		payload.addProperty("message", message);
		return this.postJson("/groups/" + groupId + "/messages", payload, auth, ChatMessageResponse.class)
				.thenApply(this::toChatMessageResult);
	}

	public CompletableFuture<ChatMessageResult> sendGroupWorldInvite(AuthenticatedSession auth, String groupId, String sessionId) {
		JsonObject payload = new JsonObject();
		payload.addProperty("session_id", sessionId);
		return this.postJson("/groups/" + groupId + "/invite", payload, auth, ChatMessageResponse.class)
				.thenApply(this::toChatMessageResult);
	}

	public CompletableFuture<ChatMessageResult> sendGroupServerInvite(AuthenticatedSession auth, String groupId, String serverName, String serverAddress) {
		JsonObject payload = new JsonObject();
		payload.addProperty("server_name", serverName);
		payload.addProperty("server_address", serverAddress);
		return this.postJson("/groups/" + groupId + "/invite", payload, auth, ChatMessageResponse.class)
				.thenApply(this::toChatMessageResult);
	}

	private <T> CompletableFuture<T> getJson(String path, Class<T> responseType) {
		HttpRequest request = this.requestBuilder(path).GET().build();
		return this.send(request, responseType);
	}

	private <T> CompletableFuture<T> getJson(String path, Type responseType) {
		HttpRequest request = this.requestBuilder(path).GET().build();
		return this.send(request, responseType);
	}

	private <T> CompletableFuture<T> getJson(String path, AuthenticatedSession auth, Type responseType) {
		HttpRequest request = this.requestBuilder(path)
				.header("Authorization", "Bearer " + auth.token())
				.GET()
				.build();
		return this.send(request, responseType);
	}

	private <T> CompletableFuture<T> postJson(String path, JsonObject payload, Class<T> responseType) {
		HttpRequest request = this.requestBuilder(path)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(payload)))
				.build();
		return this.send(request, responseType);
	}

	private <T> CompletableFuture<T> postJson(String path, JsonObject payload, AuthenticatedSession auth, Class<T> responseType) {
		HttpRequest request = this.requestBuilder(path)
				.header("Authorization", "Bearer " + auth.token())
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(payload)))
				.build();
		return this.send(request, responseType);
	}

	public MediaDownload downloadMedia(String proxyUrl) {
		return this.downloadMedia(proxyUrl, MEDIA_REQUEST_TIMEOUT);
	}

	public MediaDownload downloadMedia(String proxyUrl, Duration timeout) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(proxyUrl))
					.timeout(timeout == null ? MEDIA_REQUEST_TIMEOUT : timeout)
					.GET()
					.build();
			HttpResponse<byte[]> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null || response.body().length == 0) {
				throw new IOException("Media request failed with HTTP " + response.statusCode());
			}
			String contentType = response.headers().firstValue("Content-Type").orElse("application/octet-stream");
			boolean stream = headerEquals(response, "X-FriendMod-Video-Stream", "1");
			int durationMs = headerInt(response, "X-FriendMod-Duration-Ms");
			int chunkMs = headerInt(response, "X-FriendMod-Chunk-Ms");
			return new MediaDownload(response.body(), contentType, stream, durationMs, chunkMs);
		} catch (IOException | InterruptedException exception) {
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new CompletionException(exception);
		}
	}

	private static boolean headerEquals(HttpResponse<?> response, String name, String expected) {
		return response.headers().firstValue(name).orElse("").equalsIgnoreCase(expected);
	}

	private static int headerInt(HttpResponse<?> response, String name) {
		try {
			String value = response.headers().firstValue(name).orElse("").trim();
			return value.isEmpty() ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	private HttpRequest.Builder requestBuilder(String path) {
		return HttpRequest.newBuilder(this.apiBaseUri.resolve(path)).timeout(REQUEST_TIMEOUT);
	}

	private <T> CompletableFuture<T> send(HttpRequest request, Class<T> responseType) {
		return this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenApply(this::requireSuccessBody)
				.thenApply(body -> this.gson.fromJson(body, responseType));
	}

	private <T> CompletableFuture<T> send(HttpRequest request, Type responseType) {
		return this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenApply(this::requireSuccessBody)
				.thenApply(body -> this.gson.fromJson(body, responseType));
	}

	private String requireSuccessBody(HttpResponse<String> response) {
		int status = response.statusCode();
		if (status >= 200 && status < 300) {
			return response.body();
		}
		if (status == 401) {
			this.invalidateCachedAuthentication();
		}
		throw new CompletionException(new IOException("Backend request failed with HTTP " + status + ": " + response.body()));
	}

	private CompletableFuture<Void> proveMinecraftSession(Minecraft client, SessionIdentity identity, String serverId) {
		CompletableFuture<Void> future = new CompletableFuture<>();
		client.execute(() -> {
			try {
				if (client == null || client.getUser() == null) {
					future.completeExceptionally(new IOException("Minecraft session proof failed"));
					return;
				}
				if (client.services() == null) {
					future.completeExceptionally(new IOException("Minecraft session proof failed"));
					return;
				}
				client.services().sessionService().joinServer(identity.profileUuid(), identity.accessToken(), serverId);
				future.complete(null);
			} catch (Exception exception) {
				future.completeExceptionally(new IOException("Minecraft session proof failed", exception));
			}
		});
		return future;
	}

	private void invalidateCachedAuthentication() {
		synchronized (this.authLock) {
			this.cachedAuthenticatedSession = null;
			this.authSessionFuture = null;
		}
		synchronized (this.relayTokenLock) {
			this.cachedRelayToken = null;
			this.relayTokenFuture = null;
			this.relayTokenFutureSessionId = null;
		}
	}

	private static long epochSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	private static CreateSessionResult toCreateSessionResult(SessionResponse response) {
		return new CreateSessionResult(
				response.session_id,
				response.join_code,
				response.status,
				response.relay_host,
				response.relay_port,
				response.queue_position,
				response.host_connected
		);
	}

	private static SessionLookupResult toLookupResult(SessionLookupResponse response) {
		return new SessionLookupResult(
				response.session_id,
				response.host_player_name,
				response.status,
				response.relay_host,
				response.relay_port,
				response.queue_position,
				response.host_connected,
				response.join_code
		);
	}


	private static JoinSessionResult toJoinResult(JoinSessionResponse response) {
		return new JoinSessionResult(
				response.session_id,
				response.host_player_name,
				response.status,
				response.relay_host,
				response.relay_port,
				response.queue_position,
				response.host_connected,
				response.join_code,
				response.guest_token,
				response.guest_token_expires_at
		);
	}

	private static SessionStatusResult toStatusResult(SessionResponse response) {
		return new SessionStatusResult(
				response.session_id,
				response.status,
				response.relay_host,
				response.relay_port,
				response.queue_position,
				response.host_connected
		);
	}

	private static NewsResult toNewsResult(NewsResponse response) {
		if (response == null || response.lines == null || response.lines.isEmpty()) {
			return null;
		}
		String version = response.version == null || response.version.isBlank() ? response.id : response.version;
		String id = response.id == null || response.id.isBlank() ? version : response.id;
		if (id == null || id.isBlank() || version == null || version.isBlank()) {
			return null;
		}
		String since = response.since == null ? "" : response.since;
		String title = response.title == null || response.title.isBlank() ? "What's New in FriendMod" : response.title;
		List<String> lines = response.lines.stream()
				.filter(line -> line != null && !line.isBlank())
				.toList();
		if (lines.isEmpty()) {
			return null;
		}
		return new NewsResult(id, version, since, title, lines);
	}

	private static FeaturedServerResult toFeaturedServerResult(FeaturedServerResponse response) {
		return new FeaturedServerResult(
				response.name,
				response.address,
				response.display_address == null || response.display_address.isBlank() ? response.address : response.display_address,
				response.label == null || response.label.isBlank() ? "Featured" : response.label
		);
	}


	private static FriendResult toFriendResult(FriendResponse response) {
		return new FriendResult(
				response.player_name,
				response.player_profile_id,
				response.status,
				response.current_world_session_id,
				response.current_world_join_code,
				response.current_world_host,
				response.current_world_address,
				response.current_server_name,
				response.current_server_address,
				response.world_id,
				response.pos_x,
				response.pos_y,
				response.pos_z
		);
	}

	private static GroupResult toGroupResult(GroupResponse response) {
		return new GroupResult(
				response.group_id,
				response.name,
				response.member_names == null ? List.of() : List.copyOf(response.member_names),
				response.created_at
		);
	}

	private static FriendRequestResult toFriendRequestResult(FriendRequestResponse response) {
		return new FriendRequestResult(
				response.request_id,
				response.from_player_name,
				response.to_player_name,
				response.created_at
		);
	}

	private static FriendWorldResult toFriendWorldResult(FriendWorldResponse response) {
		return new FriendWorldResult(
				response.host_player_name,
				response.join_code,
				response.relay_host,
				response.relay_port,
				response.status
		);
	}

	private ChatMessageResult toChatMessageResult(ChatMessageResponse response) {
		return new ChatMessageResult(
				response.message_id,
				response.from_player_name,
				response.from_player_profile_id,
				response.to_player_name,
				response.message,
				response.created_at,
				response.media == null ? null : new ChatMediaResult(
						response.media.original_url,
						this.apiBaseUri.resolve(response.media.proxy_path).toString(),
						response.media.animated,
						response.media.kind
				),
				response.invite == null ? null : new ChatInviteResult(
						response.invite.invite_type,
						response.invite.session_id,
						response.invite.join_code,
						response.invite.host_player_name,
						response.invite.server_name,
						response.invite.server_address
				),
				response.queued,
				response.dispatch_at
		);
	}

	public record SessionIdentity(String playerName, String profileId, UUID profileUuid, String accessToken) {
	}

	public record AuthenticatedSession(String playerName, String profileId, String token, long expiresAt) {
		public boolean matches(SessionIdentity identity) {
			return this.playerName.equalsIgnoreCase(identity.playerName()) && this.profileId.equalsIgnoreCase(identity.profileId());
		}
	}

	public record CreateSessionResult(
			String sessionId,
			String joinCode,
			String status,
			String relayHost,
			Integer relayPort,
			Integer queuePosition,
			boolean hostConnected
	) {
	}

	public record SessionLookupResult(
			String sessionId,
			String hostPlayerName,
			String status,
			String relayHost,
			Integer relayPort,
			Integer queuePosition,
			boolean hostConnected,
			String joinCode
	) {
	}

	public record JoinSessionResult(
			String sessionId,
			String hostPlayerName,
			String status,
			String relayHost,
			Integer relayPort,
			Integer queuePosition,
			boolean hostConnected,
			String joinCode,
			String guestToken,
			long guestTokenExpiresAt
	) {
	}

	public record SessionStatusResult(
			String sessionId,
			String status,
			String relayHost,
			Integer relayPort,
			Integer queuePosition,
			boolean hostConnected
	) {
	}

	public record RelayTokenResult(
			String sessionId,
			String relayHost,
			int relayPort,
			String token,
			long expiresAt
	) {
	}

	public record FriendResult(
			String playerName,
			String playerProfileId,
			String status,
			String currentWorldSessionId,
			String currentWorldJoinCode,
			String currentWorldHost,
			String currentWorldAddress,
			String currentServerName,
			String currentServerAddress,
			String worldId,
			Double posX,
			Double posY,
			Double posZ
	) {
	}

	public record GroupResult(
			String groupId,
			String name,
			List<String> memberNames,
			String createdAt
	) {
		public String conversationKey() {
			return "group:" + this.groupId;
		}
	}

	public record FriendRequestResult(
			String requestId,
			String fromPlayerName,
			String toPlayerName,
			String createdAt
	) {
	}

	public record NewsResult(
			String id,
			String version,
			String since,
			String title,
			List<String> lines
	) {
	}

	public record FeaturedServerResult(
			String name,
			String address,
			String displayAddress,
			String label
	) {
		public String visibleAddress() {
			return this.displayAddress == null || this.displayAddress.isBlank() ? this.address : this.displayAddress;
		}

		public String badgeLabel() {
			return this.label == null || this.label.isBlank() ? "Featured" : this.label;
		}
	}

	public record FriendWorldResult(
			String hostPlayerName,
			String joinCode,
			String relayHost,
			int relayPort,
			String status
	) {
		public String address() {
			return this.relayHost + ":" + this.relayPort;
		}
	}

	public record ChatMessageResult(
			String messageId,
			String fromPlayerName,
			String fromPlayerProfileId,
			String toPlayerName,
			String message,
			String createdAt,
			ChatMediaResult media,
			ChatInviteResult invite,
			boolean queued,
			String dispatchAt
	) {
	}

	public record ChatInviteResult(
			String inviteType,
			String sessionId,
			String joinCode,
			String hostPlayerName,
			String serverName,
			String serverAddress
	) {
	}

	public record ChatMediaResult(
			String originalUrl,
			String proxyUrl,
			boolean animated,
			String kind
	) {
	}

	public record MediaDownload(
			byte[] body,
			String contentType,
			boolean stream,
			int durationMs,
			int chunkMs
	) {
	}

	private record CachedRelayToken(String sessionId, String relayHost, int relayPort, String token, long expiresAt) {
		private static CachedRelayToken from(RelayTokenResult result) {
			return new CachedRelayToken(result.sessionId(), result.relayHost(), result.relayPort(), result.token(), result.expiresAt());
		}

		private boolean matches(String sessionId, long now) {
			return this.sessionId.equals(sessionId) && this.expiresAt > now;
		}

		private RelayTokenResult toResult() {
			return new RelayTokenResult(this.sessionId, this.relayHost, this.relayPort, this.token, this.expiresAt);
		}
	}

	// Wire-format parsing helpers: Gson populates these reflectively from raw JSON.
	@SuppressWarnings("unused")
	private static final class LoginResponse {
		String account_id;
		String player_name;
		String access_token;
	}

	@SuppressWarnings("unused")
	private static final class AuthChallengeResponse {
		String challenge_id;
		String server_id;
		long expires_at;
	}

	@SuppressWarnings("unused")
	private static final class AuthSessionResponse {
		String player_name;
		String profile_id;
		String token;
		long expires_at;
	}

	private static class SessionResponse {
		String session_id;
		String join_code;
		String host_player_name;
		String status;
		String relay_host;
		Integer relay_port;
		Integer queue_position;
		boolean host_connected;
	}

	private static final class SessionLookupResponse extends SessionResponse {
	}

	private static final class JoinSessionResponse extends SessionResponse {
		String guest_token;
		long guest_token_expires_at;
	}

	@SuppressWarnings("unused")
	private static final class RelayTokenResponse {
		String relay_host;
		int relay_port;
		String token;
		long expires_at;
	}

	@SuppressWarnings("unused")
	private static final class FriendResponse {
		String player_name;
		String player_profile_id;
		String status;
		String current_world_session_id;
		String current_world_join_code;
		String current_world_host;
		String current_world_address;
		String current_server_name;
		String current_server_address;
		String world_id;
		Double pos_x;
		Double pos_y;
		Double pos_z;
	}

	@SuppressWarnings("unused")
	private static final class GroupResponse {
		String group_id;
		String name;
		List<String> member_names;
		String created_at;
	}

	@SuppressWarnings("unused")
	private static final class FriendRequestResponse {
		String request_id;
		String from_player_name;
		String to_player_name;
		String created_at;
	}

	@SuppressWarnings("unused")
	private static final class FriendWorldResponse {
		String host_player_name;
		String join_code;
		String relay_host;
		int relay_port;
		String status;
	}

	@SuppressWarnings("unused")
	private static final class ChatMessageResponse {
		String message_id;
		String from_player_name;
		String from_player_profile_id;
		String to_player_name;
		String message;
		String created_at;
		ChatMediaResponse media;
		ChatInviteResponse invite;
		boolean queued;
		String dispatch_at;
	}

	@SuppressWarnings("unused")
	private static final class ChatInviteResponse {
		String invite_type;
		String session_id;
		String join_code;
		String host_player_name;
		String server_name;
		String server_address;
	}

	@SuppressWarnings("unused")
	private static final class ChatMediaResponse {
		String original_url;
		String proxy_path;
		boolean animated;
		String kind;
	}

	@SuppressWarnings("unused")
	private static final class FeaturedServerResponse {
		String name;
		String address;
		String display_address;
		String label;
	}

	@SuppressWarnings("unused")
	private static final class NewsResponse {
		String id;
		String version;
		String since;
		String title;
		List<String> lines;
	}
}
