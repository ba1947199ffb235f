package work.starlings.android.keep

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.Normalizer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Keep client-side session. Holds the unlocked private key and the public key it belongs to,
 * tracks the account's Keep state, and wraps the vault, item and release operations. The private
 * key is held in RAM only and is dropped on lock and after the idle window.
 */
class KeepSession(
    val client: KeepClient,
    private val scope: CoroutineScope,
    /** Grace window before an idle session re-locks (15 min). */
    private val idleLockMs: Long = 15 * 60 * 1000L,
    /** Clock source, injectable so the idle expiry is unit-testable. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    sealed interface State {
        data object Disconnected : State
        data object Loading : State
        data class Unenrolled(val me: KeepMe) : State
        data class Locked(val me: KeepMe) : State
        data class Unlocked(val me: KeepMe) : State
        data class Failed(val message: String) : State
    }

    var state: State by mutableStateOf(State.Disconnected)
        private set

    // The private key stays in memory only — never persisted. Nulled on lock, disconnect, or
    // idle-expiry.
    private var privateKey: KeepPrivateKey? = null
    private var publicKey: String? = null

    private var idleJob: Job? = null
    // Only meaningful while privateKey is non-null; checkIdle ignores it otherwise.
    private var deadline: Long = 0

    val isUnlocked: Boolean get() = state is State.Unlocked

    /** Re-read the account; stays unlocked only while the server's key matches the one held. */
    suspend fun refresh() {
        // Loading is shown only from Disconnected, so a refresh while locked or unlocked keeps the
        // current state until the reply arrives.
        if (state is State.Disconnected) state = State.Loading
        try {
            val me = client.me()
            // Expiry is checked before the held key is read, so an expired key is never carried
            // into Unlocked.
            checkIdle()
            val kept = privateKey
            // Kept only when the server's key still matches the one we hold.
            if (kept != null && me.enrolled && me.key?.publicKey == publicKey) {
                state = State.Unlocked(me)
                loadVaults()
                return
            }
            if (me.enrolled && me.key != null) {
                // lock() sets state from the old account; the next line then replaces it with the
                // fresh one.
                lock()
                state = State.Locked(me)
                return
            }
            lock()
            state = State.Unenrolled(me)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KeepClientError.MissingToken) {
            state = State.Disconnected
        } catch (e: Exception) {
            state = State.Failed(e.message ?: "Keep returned an invalid response.")
        }
    }

    /** Drop all session state. */
    fun disconnect() {
        // lock() may set Locked or Unenrolled; the next line overrides that with Disconnected.
        lock()
        state = State.Disconnected
        // Shared vault and recovery data are cleared only here; lock() keeps them.
        vaults = emptyList()
        vaultsLoaded = false
        vaultsError = null
        recoveryKey = null
        recoveryLoaded = false
    }

    /** Forget the in-memory key but keep the account, returning to the locked state. */
    fun lock() {
        privateKey = null
        publicKey = null
        vaultKeys.clear() // derived vault keys go with the private key they were unwrapped to
        idleJob?.cancel(); idleJob = null
        // Read before any state change, since me is derived from state; in Disconnected, Loading
        // or Failed the state is left as is.
        val me = me
        if (me != null) state = if (me.enrolled) State.Locked(me) else State.Unenrolled(me)
    }

    /** Call on any user interaction to defer the idle re-lock. */
    fun touch() {
        // Does nothing while locked, so no idle timer runs without a key.
        if (privateKey == null) return
        // An expired key locks rather than being extended.
        if (checkIdle()) return
        armIdleTimer()
    }

    /** Lock immediately if the idle window has elapsed; true when it locked. */
    fun checkIdle(): Boolean {
        if (privateKey != null && clock() >= deadline) {
            lock()
            return true
        }
        return false
    }

    val me: KeepMe?
        get() = when (val s = state) {
            is State.Unenrolled -> s.me
            is State.Locked -> s.me
            is State.Unlocked -> s.me
            else -> null
        }

    private fun armIdleTimer() {
        // Example: clock 1_000_000 with the default 900_000 ms window gives a deadline of
        // 1_900_000.
        deadline = clock() + idleLockMs
        idleJob?.cancel()
        idleJob = scope.launch {
            while (true) {
                // The wait is at least one second, so a deadline already past still waits 1000 ms
                // before checkIdle locks, and the loop never spins with a zero delay.
                val wait = (deadline - clock()).coerceAtLeast(1000)
                delay(wait)
                // Ends the loop once it has locked or the key was dropped elsewhere; otherwise it
                // sleeps again until the possibly moved deadline.
                if (checkIdle() || privateKey == null) break
            }
        }
    }

    private suspend fun accept(privateKey: KeepPrivateKey, own: String, me: KeepMe) {
        // The key must be set before loadVaults, since coverUncoveredVaults returns early while
        // privateKey is null.
        this.privateKey = privateKey
        publicKey = own
        // Vault keys cached under a previous private key are dropped.
        vaultKeys.clear()
        armIdleTimer()
        state = State.Unlocked(me)
        loadVaults()
    }

    /** Create a fresh key wrapped under a staff passphrase and enrol it with the server, then
     *  unlock with it. [replace] is passed on to the server's enrol call. */
    suspend fun enrol(passphrase: String, replace: Boolean = false) {
        // Key generation and wrapping run on the Default dispatcher, off the caller's thread.
        val (key, pair) = withContext(Dispatchers.Default) { newKeyWrappedWithPassphrase(passphrase) }
        client.enrol(
            KeepEnrolInput(
                "keep-v1",
                key.publicKey,
                pair.first,
                pair.second,
            ),
            replace,
        )
        // Re-read the account after enrolling.
        val me = client.me()
        // The fresh account is used so the state carries the newly enrolled key.
        accept(key, key.publicKey, me)
    }

    /** Create a passwordless key wrapped to a passkey's PRF output. */
    suspend fun enrol(passkey: KeepPasskeyEnrolment, replace: Boolean = false) {
        val (key, pair) = withContext(Dispatchers.Default) { newKeyWrappedWithPasskey(passkey) }
        client.enrol(
            KeepEnrolInput(
                "keep-v1",
                key.publicKey,
                pair.first,
                pair.second,
            ),
            replace,
        )
        val me = client.me()
        accept(key, key.publicKey, me)
    }

    /** Whether the key has a staff passphrase wrap to unlock with. */
    val hasPassphrase: Boolean get() = me?.key?.passphraseWrap != null

    /** The registered passkey's credential id, or null when none. */
    val passkeyCredentialId: String? get() = me?.key?.passkeyWrap?.wrap?.credentialId

    /** Unlock with a staff passphrase and the stored KDF params. */
    suspend fun unlock(passphrase: String) {
        // Any missing account, key, wrap, salt or iteration count is reported as BAD_KEY.
        val me = me ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val env = me.key ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val wrap = env.passphraseWrap ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val salt = wrap.wrap.pbkdf2Salt ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val iterations = wrap.wrap.pbkdf2Iterations ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val key = withContext(Dispatchers.Default) {
            unwrapWithPassphrase(passphrase, salt, iterations, wrap)
        }
        // A derived key that doesn't reproduce the enrolled public key is rejected and nothing is
        // stored.
        if (key.publicKey != env.publicKey) throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        accept(key, env.publicKey, me)
    }

    /** Unlock with a passkey's PRF output. */
    suspend fun unlock(prfOutput: ByteArray) {
        val me = me ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val env = me.key ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val passkeyWrap = env.passkeyWrap ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val salt = passkeyWrap.wrap.hkdfSalt ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val wrappingKey = KeepCrypto.wrappingKey(prfOutput, KeepCrypto.data(salt))
        val key = KeepCrypto.unwrapPrivateKey(passkeyWrap.wrappedPrivateKey, wrappingKey)
        if (key.publicKey != env.publicKey) throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        accept(key, env.publicKey, me)
    }

    /** Add a staff passphrase wrap while unlocked. The wrapping runs off the main thread. */
    suspend fun addPassphrase(passphrase: String) {
        val key = requireKeys().first
        val (wrapped, wrap) = withContext(Dispatchers.Default) {
            wrapWithPassphrase(key, passphrase)
        }
        client.addWrap(KeepKeyWrap(wrapped, wrap))
        // The refresh picks up the new wrap; the session stays unlocked because the public key is
        // unchanged.
        refresh()
    }

    /** Add a passkey wrap while unlocked. */
    suspend fun addPasskey(passkey: KeepPasskeyEnrolment) {
        val key = requireKeys().first
        val (wrapped, wrap) = KeepCrypto.wrapPrivateKey(key, passkey.prf, passkey.credentialId)
        client.addWrap(KeepKeyWrap(wrapped, wrap))
        refresh()
    }

    /** The unlocked private key, or a lock error when the key is gone. */
    fun actorKey(): KeepPrivateKey = requireKeys().first

    /** The private + public key, or a lock error when the key is gone. */
    private fun requireKeys(): Pair<KeepPrivateKey, String> {
        // Expiry is checked first so an expired key throws KeepLockedError instead of being used;
        // touch() then extends the deadline.
        checkIdle()
        val key = privateKey ?: throw KeepLockedError()
        val own = publicKey ?: throw KeepLockedError()
        touch()
        return key to own
    }

    /** The raw vault key a wrap holds, opened with our private key. */
    private fun vaultKeyBytes(wrapped: KeepWrappedKey): ByteArray {
        val (key, own) = requireKeys()
        return KeepCrypto.unwrapKey(wrapped, key, own)
    }

    // The derived symmetric vault key, cached per "vaultId:keyVersion". Cleared on lock, and the
    // version in the key keeps a rotation from reusing a stale key.
    private val vaultKeys = HashMap<String, KeepSymmetricKey>()

    /** The cached vault key, deriving and caching on first use. Exceptions propagate (not cached)
     *  so a transient failure retries next time. */
    private fun vaultKey(vaultId: String, keyVersion: Int, wrapped: KeepWrappedKey): KeepSymmetricKey {
        // One entry per key version, e.g. "v1:3"; a rotation to version 4 misses the cache.
        val ck = "$vaultId:$keyVersion"
        vaultKeys[ck]?.let {
            // A live cached key still needs the private key; throw if we're locked.
            requireKeys()
            return it
        }
        // A failed unwrap throws before anything is cached.
        val key = KeepCrypto.vaultKey(vaultKeyBytes(wrapped))
        vaultKeys[ck] = key
        return key
    }

    /** Evict a vault's cached keys across every version (delete, or a revoke that rotates them);
     *  the next open re-derives from the refreshed wrap. */
    private fun forgetVaultKeys(vaultId: String) {
        // The trailing colon keeps the prefix exact: forgetting "v1" removes "v1:3" but not
        // "v10:3".
        vaultKeys.keys.removeAll { it.startsWith("$vaultId:") }
    }

    // --- Shared Keep data the screens read ---
    var vaults: List<KeepVaultSummary> by mutableStateOf(emptyList())
        private set

    /** True once a vaults fetch has succeeded. */
    var vaultsLoaded: Boolean by mutableStateOf(false)
        private set
    var vaultsError: String? by mutableStateOf(null)
        private set

    /** The organisation's recovery public key, shared session-wide. Null when none. */
    var recoveryKey: KeepRecoveryKey? by mutableStateOf(null)
        private set
    var recoveryLoaded: Boolean by mutableStateOf(false)
        private set

    /** Silent: a failure is kept in [vaultsError] rather than thrown. */
    suspend fun loadVaults() {
        try {
            vaults = client.vaults()
            // vaultsLoaded is set only after a successful fetch.
            vaultsLoaded = true
            vaultsError = null
            coverUncoveredVaults()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the last-loaded vaults on failure.
            vaultsError = e.message
        }
    }

    /** Fetch the recovery key into the session, settling to absent on failure. */
    suspend fun loadRecoveryKey() {
        recoveryKey = try {
            client.recoveryKey()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Marked loaded even when the fetch failed and the key is null.
        recoveryLoaded = true
    }

    /** Wrap the recovery key onto every vault not yet covered by it. Best effort: a vault whose
     *  key can't be opened is skipped, and a failed cover is left for the next load. */
    private suspend fun coverUncoveredVaults() {
        if (privateKey == null) return // locked: we cannot unwrap any vault key to give over
        val uncovered = vaults.filter { !it.recoveryWrapped }
        if (uncovered.isEmpty()) return
        loadRecoveryKey()
        val recovery = recoveryKey ?: return // none has been made yet
        var covered = false
        for (vault in uncovered) {
            // A vault we hold no key for cannot be re-wrapped by us: skip it.
            val wrapped = runCatching {
                // Any unwrap or wrap failure, including being locked, skips this vault.
                KeepCrypto.wrapKey(vaultKeyBytes(vault.wrappedKey), recovery.publicKey)
            }.getOrNull() ?: continue
            try {
                client.coverVault(vault.id, wrapped)
                covered = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One vault failing must not stop the rest; it stays uncovered and is retried next
                // load.
            }
        }
        // Re-lists only when some cover succeeded, and assigns directly rather than via
        // loadVaults, so covering cannot recurse; a failed re-list keeps the old list.
        if (covered) runCatching { client.vaults() }.getOrNull()?.let { vaults = it }
    }

    /** Create the organisation's recovery keypair and split its private half into two shares. The
     *  public half is registered with the server; the shares are returned once and not persisted. */
    suspend fun createRecoveryKey(holders: List<String>): RecoveryShares {
        val pair = KeepCrypto.generateStaffKeypair()
        val secret = KeepCrypto.exportPrivateKey(pair)
        val (partA, partB) = KeepCrypto.splitSecret(secret)
        // The exported secret is zeroed once split.
        secret.fill(0)
        recoveryKey = client.setRecoveryKey(
            KeepSetRecoveryInput(
                "keep-v1",
                pair.publicKey,
                holders,
            )
        )
        recoveryLoaded = true
        // Vaults created before this key existed can be covered by it now.
        coverUncoveredVaults()
        return RecoveryShares(
            a = KeepCrypto.formatShare("A", partA),
            b = KeepCrypto.formatShare("B", partB),
        )
    }

    /** The two formatted recovery shares; [toString] keeps them out of logs. */
    class RecoveryShares(val a: String, val b: String) {
        override fun toString(): String = "RecoveryShares(…)"
    }

    /** Combine two share strings into the recovery private key. Throws a [KeepCryptoError] when
     *  the shares don't combine or the result doesn't match the recovery key. */
    suspend fun recoveryPrivateKey(shareA: String, shareB: String): KeepPrivateKey {
        val key = recoveryKeyFromShares(shareA, shareB)
        // The in-session recovery key is the one the shares must open.
        loadRecoveryKey()
        // With no recovery key on the server the comparison fails, so any shares are rejected.
        if (key.publicKey != recoveryKey?.publicKey) throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        return key
    }

    /** Vaults available for recovery. */
    suspend fun recoveryVaults(): List<KeepRecoveryVaultEntry> = client.recoveryVaults()

    /** Grant ourselves a vault using the recovery private key. The vault key is opened in memory
     *  only and re-wrapped to our own public key. */
    suspend fun recover(entry: KeepRecoveryVaultEntry, recoveryKey: KeepPrivateKey) {
        // Only the enrolled public key is needed here, not the unlocked private key.
        val env = me?.key ?: throw KeepLockedError()
        // The session's recovery public key is preferred; the key's own public half is the
        // fallback.
        val recoveryPublicKey = this.recoveryKey?.publicKey ?: recoveryKey.publicKey
        val vaultKey = KeepCrypto.unwrapKey(entry.recoveryWrappedKey, recoveryKey, recoveryPublicKey)
        val wrapped = KeepCrypto.wrapKey(vaultKey, env.publicKey)
        // The raw vault key bytes are zeroed once re-wrapped.
        vaultKey.fill(0)
        client.recoveryJoin(entry.id, wrapped)
        loadVaults()
    }

    /** Create a vault, wrapping its key to the author, to each other member, and to the recovery
     *  key when one exists. */
    suspend fun createVault(
        name: String,
        icon: String? = null,
        projectId: String?,
        members: List<KeepDirectoryEntry>,
    ): KeepVaultDetail {
        val own = requireKeys().second
        val me = me ?: throw KeepLockedError()
        val key = KeepCrypto.generateVaultKey()
        // The author's grant is wrapped to their own public key under their email.
        val grants = mutableListOf(KeepMemberWrap(me.email, KeepCrypto.wrapKey(key, own)))
        for (member in members) {
            if (member.email == me.email) continue // the author wrapped above
            grants += KeepMemberWrap(member.email, KeepCrypto.wrapKey(key, member.publicKey))
        }
        // With no recovery key the vault is created uncovered; coverUncoveredVaults can wrap it
        // later.
        val recovery = client.recoveryKey()?.let { KeepCrypto.wrapKey(key, it.publicKey) }
        val result = client.createVault(
            KeepCreateVaultInput(name, icon, projectId, grants, recovery),
        )
        loadVaults()
        return result
    }

    /** The first vault for a project, or null when none exists yet. */
    fun vault(forProject: String): KeepVaultSummary? =
        vaults.firstOrNull { it.projectId == forProject }

    /** The id of a project's vault, creating it on first use. */
    suspend fun ensureVault(forProject: String, named: String): String {
        if (!vaultsLoaded) loadVaults()
        vault(forProject)?.let { return it.id }
        return createVault(named, projectId = forProject, members = emptyList()).id
    }

    /** Update a vault's metadata, re-list vaults, and return the fresh vault. */
    suspend fun updateVault(
        vault: KeepVaultDetail,
        name: String?,
        icon: String?,
        projectId: String?,
    ): KeepVaultDetail {
        val updated = client.updateVault(vault.id, name ?: vault.name, icon, projectId)
        loadVaults()
        return updated
    }

    /** Grant [entry] access by wrapping our copy of the vault key to their public key. */
    suspend fun grant(vault: KeepVaultDetail, entry: KeepDirectoryEntry): KeepVaultDetail {
        val key = vaultKeyBytes(vault.wrappedKey)
        val wrapped = KeepCrypto.wrapKey(key, entry.publicKey)
        val result = client.grant(vault.id, KeepMemberWrap(entry.email, wrapped))
        loadVaults()
        return result
    }

    /** Revoke a member and rotate the key: re-seal every item under a fresh key, then re-wrap that
     *  key to the remaining members, whose public keys are looked up in [directory]. */
    suspend fun revoke(
        vault: KeepVaultDetail,
        email: String,
        directory: List<KeepDirectoryEntry>,
    ): KeepVaultDetail {
        // The old key is taken before the version changes, while it is still cached under the
        // current version.
        val oldKey = vaultKey(vault.id, vault.keyVersion, vault.wrappedKey)
        val newKeyBytes = KeepCrypto.generateVaultKey()
        val newKey = KeepCrypto.vaultKey(newKeyBytes)
        // Example: a vault at key version 3 is rotated to version 4.
        val newVersion = vault.keyVersion + 1

        val items = vault.items.map { item ->
            val detail = client.reveal(vault.id, item.id)
            // Each item is re-sealed bound to its vault id, item id and the new version.
            val body = KeepCrypto.openItem(detail.sealed, oldKey, vault.id, item.id, detail.keyVersion)
            KeepRotateItem(item.id, KeepCrypto.sealItem(body, newKey, vault.id, item.id, newVersion))
        }

        val publicKeys = directory.associate { it.email to it.publicKey }
        val others = vault.members.filter { it.email != email }
        // A remaining member missing from the directory aborts the whole rotation before anything
        // is sent.
        val memberKeys = others.map { member ->
            val key = publicKeys[member.email]
                ?: throw KeepClientError.Api(400, "not_enrolled", "${member.email} is no longer enrolled; remove them first.")
            KeepMemberWrap(member.email, KeepCrypto.wrapKey(newKeyBytes, key))
        }

        val recovery = client.recoveryKey()?.let { KeepCrypto.wrapKey(newKeyBytes, it.publicKey) }
        val result = client.rotate(
            vault.id,
            KeepRotateInput(newVersion, memberKeys, recovery, items),
        )
        // Evicted only after the server accepted the rotation, so a failed rotate keeps the old
        // key cached.
        forgetVaultKeys(vault.id)
        loadVaults()
        return result
    }

    /** Delete a vault. */
    suspend fun deleteVault(vault: KeepVaultDetail) {
        client.deleteVault(vault.id)
        forgetVaultKeys(vault.id)
        loadVaults()
    }

    /** Decrypt one item into the session's memory (never persisted). */
    suspend fun open(item: KeepItemSummary, vault: KeepVaultDetail): KeepItemBody {
        val detail = client.reveal(vault.id, item.id)
        val key = vaultKey(vault.id, vault.keyVersion, vault.wrappedKey)
        return KeepCrypto.openItem(detail.sealed, key, vault.id, item.id, detail.keyVersion)
    }

    /** Encrypt a new item under the vault key and store it. */
    suspend fun createItem(
        name: String,
        kind: KeepItemKind,
        body: KeepItemBody,
        vault: KeepVaultDetail,
    ): KeepItemDetail {
        val key = vaultKey(vault.id, vault.keyVersion, vault.wrappedKey)
        // The id is made here because it is bound into the seal before the server sees the item.
        val id = UUID.randomUUID().toString().lowercase()
        val sealed = KeepCrypto.sealItem(body, key, vault.id, id, vault.keyVersion)
        val result = client.createItem(
            vault.id,
            KeepCreateItemInput(id, name, kind, sealed, vault.keyVersion),
        )
        loadVaults()
        return result
    }

    /** Re-encrypt an existing item in place (same id + version). */
    suspend fun updateItem(
        item: KeepItemSummary,
        name: String,
        kind: KeepItemKind,
        body: KeepItemBody,
        vault: KeepVaultDetail,
    ): KeepItemDetail {
        val key = vaultKey(vault.id, vault.keyVersion, vault.wrappedKey)
        val sealed = KeepCrypto.sealItem(body, key, vault.id, item.id, vault.keyVersion)
        return client.updateItem(vault.id, item.id, KeepUpdateItemInput(name, kind, sealed, vault.keyVersion))
    }

    /** Delete an item. */
    suspend fun deleteItem(item: KeepItemSummary, vault: KeepVaultDetail) {
        client.deleteItem(vault.id, item.id)
        loadVaults()
    }

    // ── Releases ──

    /** Resolve a release's names to a vault and item, loading the vault list first if needed. An
     *  id wins outright; otherwise names are compared case- and accent-insensitively, and more
     *  than one match is ambiguous. */
    suspend fun resolveRelease(request: KeepReleaseRequest): Pair<KeepVaultDetail, KeepItemSummary> {
        if (!vaultsLoaded) loadVaults()
        val vaultName = request.vault.trim()
        // The id is compared with the lowercased input, so a request with an uppercase id still
        // matches.
        val byId = vaults.firstOrNull { it.id == vaultName.lowercase() }
        val matches = vaults.filter { sameName(it.name, vaultName) }
        val summary = byId ?: matches.firstOrNull()
        if (summary == null) throw KeepReleaseError(KeepReleaseError.Kind.VAULT_NOT_FOUND)
        // Ambiguity counts only without an id match: "Café" and "cafe" both fold to "cafe" and are
        // ambiguous.
        if (byId == null && matches.size > 1) {
            throw KeepReleaseError(KeepReleaseError.Kind.VAULT_AMBIGUOUS)
        }

        // The full vault is fetched for its item list.
        val vault = client.vault(summary.id)
        val itemName = request.item.trim()
        val itemById = vault.items.firstOrNull { it.id == itemName.lowercase() }
        val itemMatches = vault.items.filter { sameName(it.name, itemName) }
        val item = itemById ?: itemMatches.firstOrNull()
            ?: throw KeepReleaseError(KeepReleaseError.Kind.ITEM_NOT_FOUND)
        if (itemById == null && itemMatches.size > 1) {
            throw KeepReleaseError(KeepReleaseError.Kind.ITEM_AMBIGUOUS)
        }
        return vault to item
    }

    /** Open the item, seal its body to the agent's session key, and hand the release and its
     *  ciphertext to the server. */
    suspend fun release(
        request: KeepReleaseRequest,
        vault: KeepVaultDetail,
        item: KeepItemSummary,
        expiresInSeconds: Int,
    ): KeepRelease {
        val body = open(item, vault)
        // The same lowercased id goes into the seal and the server input so they agree.
        val requestId = request.requestId.lowercase()
        val (sealed, sealedKey) = KeepCrypto.sealRelease(
            body, request.sessionPublicKey, requestId, vault.id, item.id,
        )
        return client.createRelease(
            vault.id,
            KeepCreateReleaseInput(
                requestId,
                item.id,
                request.agent.lowercase(),
                request.task,
                request.reason,
                request.sessionPublicKey,
                expiresInSeconds.coerceIn(60, 86_400),
                sealed,
                sealedKey,
            ),
        )
    }

    suspend fun endRelease(vaultId: String, releaseId: String): KeepRelease =
        client.endRelease(vaultId, releaseId.lowercase())

    companion object {
        /** Compares two vault or item names case- and accent-insensitively. */
        internal fun sameName(lhs: String, rhs: String): Boolean = fold(lhs) == fold(rhs)

        // NFD splits an accented letter into base letter plus combining mark, \p{M}+ strips the
        // marks, then case is folded: "Café" becomes "cafe".
        private fun fold(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()

        /** Parse + combine two recovery shares into the private key, or throw — the pure core of
         *  [recoveryPrivateKey]. */
        internal fun recoveryKeyFromShares(shareA: String, shareB: String): KeepPrivateKey {
            val (letterA, blobA) = KeepCrypto.parseShare(shareA)
            val (letterB, blobB) = KeepCrypto.parseShare(shareB)
            // Two shares with the same letter cannot combine and are rejected as an encoding
            // error.
            if (letterA == letterB) throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
            // The A share's blob always goes first, so passing the shares in either order gives
            // the same joined secret.
            val joined = if (letterA == "A") KeepCrypto.joinShares(blobA, blobB)
                else KeepCrypto.joinShares(blobB, blobA)
            return try {
                KeepCrypto.importPrivateKey(joined)
            } finally {
                // The joined secret is zeroed even when import throws.
                joined.fill(0)
            }
        }
    }
}
