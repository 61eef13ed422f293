/*
 * Keeps the streams of an ongoing call in three ordered lists and publishes them through LiveData:
 * allStreams holds every known stream, featuredStreams the ones shown large (capped by
 * layoutMode.size when placed), and thumbnailStreams the overflow. Room session events (track
 * added or removed, peer disconnected, reset) and the public add and remove calls all change these
 * lists. Each path ends in publishState, which splits the featured list into primary and secondary
 * rows and takes new snapshots of the stream ids in featuredNames and thumbnailNames. Later
 * membership checks read those snapshots, so they see the lists as of the last publish. A change
 * of layoutMode rebuilds the featured and thumbnail lists from allStreams.
 */
package app.call.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import call2.Call2
import call2.CallType
import sdk.client.PrivatorSDK as SdkClient
import app.config.Stream
import app.user.contacts.UserDetails
import app.call.device.CaptureUtils
import logging.PriorityLogger
import logging.log
import publication.api.Publication
import app.webrtc.session.ConnectionState
import app.webrtc.session.Participant
import app.webrtc.session.RoomSession
import app.webrtc.session.SessionEvents
import subscriber.Subscriber
import app.support.DelayedRunner
import ui.isLargeScreen
import app.call2.LayoutSize
import app.call2.StreamUserState
import app.call2.isLocalStream
import app.call2.isLocalUser

/**
 * The room listener is attached in init and detached in onCleared, so stream events arrive only
 * while the view model is alive.
 */
class StreamsViewModel(application: Application, private val room: RoomSession, private val ongoingCall: Call2, private val logger: PriorityLogger?) : AndroidViewModel(application) {
    companion object

    /**
     * Runs the delayed cleanup posted by onRoomLeft; reset cancels every pending callback with
     * removeCallbacksAndMessages(null).
     */
    var handler = DelayedRunner(Looper.getMainLooper())
        private set

    var layoutMode = LayoutSize.FIXED_SINGLE
        set(value) {
            // Skipping equal values means rebuildStreams runs only on a real change; the first
            // assignment from init finds allStreams empty, so the rebuild returns at once.
            if ((field == value)) return
            field = value
            rebuildStreams()
        }
    /**
     * Keyed by user alias; applyUserDetails looks streams up by their room user label.
     */
    private var usersByAlias = HashMap<String, UserDetails>()

    /**
     * First is the primary row and second the secondary row, both filled by setFeaturedStreams.
     */
    var featuredLiveData = MutableLiveData<Pair<List<StreamUserState>, List<StreamUserState>>>()
        private set
    var thumbnailLiveData = MutableLiveData<List<StreamUserState>>()
        private set

    /**
     * The order here decides the layout: index 0 is shown first, and trimming always drops the
     * last entry.
     */
    val featuredStreams = mutableListOf<StreamUserState>()
    val featuredPrimary = mutableListOf<StreamUserState>()
    val featuredSecondary = mutableListOf<StreamUserState>()
    var thumbnailStreams = mutableListOf<StreamUserState>()
        private set
    /**
     * Updated only in updateNames, so it can lag behind featuredStreams between edits and the next
     * publishState.
     */
    var featuredNames: List<String> = emptyList()
        private set
    var thumbnailNames: List<String> = emptyList()
        private set
    var allStreams = mutableListOf<StreamUserState>()
        private set

    /**
     * When a removed stream matches pendingStream, both fields are cleared together; while
     * featuredBlocked is true, insertStream will not append to a free featured slot.
     */
    private var featuredBlocked: Boolean = false
    private var pendingStream: StreamUserState? = null

    private val roomListener = object : SessionEvents {
        // Acts only while the room is still reconnecting, and removes every remote stream;
        // removeUserStream changes allStreams, so the loop runs over a separate list.
        private fun removeReconnectingStreams(viewModel: StreamsViewModel) {
            if (viewModel.room.getConnectionState() != ConnectionState.RECONNECTING) return
            val remotes = viewModel.allStreams.filter { !it.stream.isLocalUser }
            val remotesToRemove = mutableListOf<StreamUserState>()
            remotesToRemove.addAll(remotes)
            remotesToRemove.forEach {
                viewModel.removeUserStream(it)
            }
        }

        // The cleanup is deferred, so if the connection is no longer reconnecting when it runs, no
        // stream is removed.
        override fun onRoomLeft() {
            //clean up the streams after certain time
            handler.postDelayed({ removeReconnectingStreams(this@StreamsViewModel) }, 3000L)
        }

        override fun onTrackAdded(subscriber: Subscriber) {
            // The stream is added from the readiness callback, not at the moment the track event
            // arrives.
            CaptureUtils.onSubscriberReady(subscriber) {
                this@StreamsViewModel.addStream(subscriber.peerId)
            }
        }

        override fun onTrackRemoved(subscriber: Subscriber) {
            // Matched by streamId in removeMatchingStream, so a peer id with no stored stream is
            // ignored.
            removeMatchingStream(subscriber.peerId)
        }

        override fun onPeerDisconnected(stream: Stream) {
            removeMatchingStream(stream)
        }

        override fun onPeerConnected(stream: Stream) {
        }

        override fun onParticipantLeft(roomActor: Participant) {
        }

        override fun onPeerReady(stream: Stream) {
        }

        override fun onConnectionStateChanged(state: ConnectionState) { }

        override fun onReset() {
            // Both this and onDisconnected drop all streams and publish empty lists.
            reset()
        }

        override fun onTrackUpdated(subscriber: Subscriber) {
        }

        override fun onParticipantUpdated(publisher: Publication) {
        }

        override fun onJoinedRoom(roomActor: Participant, error: String, message: String) {
        }

        override fun onParticipantAdded(publisher: Publication) {
        }

        override fun onParticipantRemoved(publisher: Publication) {
        }

        override fun onError(reason: String) {
        }

        override fun onDisconnected() {
            reset()
        }
    }

    /**
     * Removes at most one stream per call. The displaced last featured stream goes to the front of
     * the thumbnails unless its label equals the session's own userId, in which case it is dropped
     * from the visible lists but stays in allStreams.
     */
    private fun trimFeatured() {
        if (featuredStreams.size > layoutMode.size) {
            val removedStream = featuredStreams.removeAt(featuredStreams.size - 1)
            if (removedStream.stream.roomUser!!.label != SdkClient.instance.session!!.userId) {
                thumbnailStreams.add(0, removedStream)
            }
        }
        publishState()
    }
    /**
     * setFeaturedStreams must run before the LiveData posts so the posted rows match
     * featuredStreams; updateNames refreshes the id snapshots that later checks rely on.
     */
    private fun publishState() {
        setFeaturedStreams(featuredStreams)
        updateNames()
        featuredLiveData.postValue(Pair(featuredPrimary, featuredSecondary))
        thumbnailLiveData.postValue(thumbnailStreams)
    }

    init {
        updateLayoutMode()
        room.withListener(roomListener)
    }

    /**
     * True when featured holds nothing but local streams (or nothing) and there are no thumbnails,
     * which lets the next stream take the first featured slot.
     */
    private fun isFeaturedEmpty() = featuredStreams.all { it.stream.isLocalUser } && thumbnailStreams.isEmpty()
    /**
     * Each guard below returns early, so a stream moves only when the call has more than two
     * participants, fewer remote peers than layout slots, more than one featured stream and a
     * local one among them. Example with layout size 4: three participants, two remote peers and
     * featured [local, A, B] give featured [local, A] and B at the front of the thumbnails.
     */
    private fun promoteFeatured() {
        // A null participant list counts as zero participants, which fails the more-than-two
        // check.
        val stateBool = ongoingCall.participants.getAllParticipants()?.size ?: 0
        val b = stateBool > 2
        val size = room.getPeerIds().filter { !it.isLocalUser }.size
        if (!b) {
            return
        }
        if (size >= layoutMode.size) {
            return
        }
        if (featuredStreams.size == 1) {
            return
        }
        if (featuredStreams.none { it.isLocalStream }) {
            return
        }
        if (featuredStreams.size <= layoutMode.size && featuredStreams.none { it.isLocalStream }) {
            return
        }
        //get the last featured view instance and remove it
        val removedPublication = featuredStreams.lastOrNull() ?: run {
            return
        }
        featuredStreams.remove(removedPublication)
        //if it is not local stream, set it at the top of the thumbnails
        if (!removedPublication.isLocalStream) thumbnailStreams.add(0, removedPublication)
    }

    fun updateLayoutMode() {
        // A null participant list gives a null count, which is not 1, so the choice falls through
        // to the call-type check.
        val currentParticipants = ongoingCall.participants.getAllParticipants()?.count { it.isConnected() }
        val size = if (currentParticipants == 1)
            LayoutSize.FIXED_SINGLE
        else if (ongoingCall.options?.callType != CallType.AUDIO_ONLY) {
            if (isLargeScreen(getApplication<Application>())) LayoutSize.TABLET else LayoutSize.PHONE
        } else {
            LayoutSize.FIXED_SINGLE
        }
        layoutMode = size
    }

    override fun onCleared() {
        super.onCleared()
        room.withoutListener(roomListener)
    }

    private fun rebuildStreams() {
        // With no streams the current lists are left untouched.
        if (allStreams.size==0)
            return
        featuredStreams.clear()
        thumbnailStreams.clear()
        featuredPrimary.clear()
        featuredSecondary.clear()
        featuredNames = emptyList()
        thumbnailNames = emptyList()

        if (layoutMode == LayoutSize.EMPTY) {
            publishState()
            return
        }

        // Iterates a copy, because insertStream can remove local streams from allStreams through
        // removeStaleFeatured. forced=true keeps the streams from being added to allStreams again
        // and defers promotion and publishing to the single calls below.
        allStreams.toList().forEach { userStateInside ->
            insertStream(userStateInside, true)
        }
        promoteFeatured()
        publishState()
    }

    private fun updateNames() {
        // Streams are identified by streamId everywhere in this class, not by object identity.
        featuredNames = featuredStreams.map { it.stream.streamId }
        thumbnailNames = thumbnailStreams.map { it.stream.streamId }
        logger?.log(8192, "StreamsViewModel", "featured streams:  $featuredNames")
        logger?.log(8192, "StreamsViewModel", "thumbnail streams $thumbnailNames")
    }

    /**
     * Collects the stale streams first because removeFeaturedStream edits featuredStreams. It
     * skips any stream missing from the last featuredNames snapshot.
     */
    private fun removeStaleFeatured() {
        val stalePublications = mutableListOf<StreamUserState>()
        featuredStreams.forEach { userStream ->
            // if the stream is local and the room no longer has it
            if (userStream.isLocalStream && userStream.stream !in room.getPeerIds())
                stalePublications.add(userStream)
        }
        stalePublications.forEach { state -> removeFeaturedStream(state) }
    }

    private fun insertStream(userStream: StreamUserState, forced: Boolean) {
        // Live adds put screenshares at the front of allStreams so a later rebuild features them
        // first; other streams are appended.
        if (!forced) {
            if (userStream.stream.screenshare)
                allStreams.add(0,userStream)
            else
                allStreams.add(userStream)
        }
        removeStaleFeatured()
        //if we are in empty state
        if (layoutMode == LayoutSize.EMPTY) return
        applyUserDetails(userStream)
        // A new screenshare or the first remote stream takes the front slot. If that overflows the
        // layout, the last featured stream is displaced: a local one is removed from allStreams, a
        // remote one goes to the front of the thumbnails.
        if ((isFeaturedEmpty() || userStream.stream.screenshare) && !forced) {
            featuredStreams.add(0, userStream)

            if (featuredStreams.size > layoutMode.size) {
                val removedStream = featuredStreams.removeAt(featuredStreams.size - 1)
                if (removedStream.isLocalStream) {
                    val removeIndex = allStreams.indexOfFirst { localStream -> localStream.stream.streamId == removedStream.stream.streamId }
                    if (removeIndex != -1) allStreams.removeAt(removeIndex)
                } else {
                    // add the user stream at the beginning of thumbnails streams
                    thumbnailStreams.add(0, removedStream)
                }
            }
        } else if ((featuredStreams.size < layoutMode.size) && featuredNames.none { it == userStream.stream.streamId } && !featuredBlocked) {
            featuredStreams.add(userStream)
        } else if ((thumbnailNames.none { it == userStream.stream.streamId } && !userStream.isLocalStream)) {
            // Live adds show the newest thumbnail first; a rebuild appends so the thumbnails keep
            // the order of allStreams.
            if (!forced)
                thumbnailStreams.add(0, userStream)
            else
                thumbnailStreams.add(userStream)
        }

        if (forced) return
        promoteFeatured()
        publishState()
    }

    private fun clearFeaturedLists() {
        featuredPrimary.clear()
        featuredSecondary.clear()
    }

    private fun removeMatchingStream(stream: Stream) {
        // Only the first stream with a matching streamId is removed.
        val matchingStream = allStreams.firstOrNull() { userStream -> userStream.stream.streamId == stream.streamId }
        if (matchingStream != null) removeUserStream(matchingStream)
    }

    private fun removeUserStream(userStream: StreamUserState) {
        allStreams.remove(userStream)
        // In EMPTY layout the stream leaves allStreams but the visible lists are not touched or
        // published.
        if (layoutMode == LayoutSize.EMPTY) return

        if (pendingStream != null && userStream.stream.streamId == pendingStream?.stream?.streamId) {
            featuredBlocked = false
            pendingStream = null
        }

        // The name snapshots must match the stream lists here, as they do right after
        // publishState, because first throws when nothing matches.
        if (featuredNames.contains(userStream.stream.streamId)) {
            val matchingUserStream = featuredStreams.first { it.stream.streamId == userStream.stream.streamId }
            featuredStreams.remove(matchingUserStream)
            // One free featured slot is refilled from the front of the thumbnails.
            if (featuredStreams.size < layoutMode.size && thumbnailStreams.size > 0)
                featuredStreams.add(thumbnailStreams.removeAt(0))
        } else if (thumbnailNames.contains(userStream.stream.streamId)) {
            val matchingUserStream = thumbnailStreams.first { it.stream.streamId == userStream.stream.streamId }
            thumbnailStreams.remove(matchingUserStream)
        }
        promoteFeatured()
        publishState()
    }

    private fun applyUserDetails(userStream: StreamUserState) {
        // Streams with no matching alias keep whatever details they already had.
        val user = usersByAlias[userStream.stream.roomUser?.label]
        if (user != null)
            userStream.userDetails = user
    }

    fun getUser(userAlias: String): UserDetails {
        // The fallback is built from the alias alone and is not stored in the map.
        return usersByAlias[userAlias] ?: UserDetails.Builder(userAlias).build()
    }

    fun reset() {
        // Pending delayed cleanup is cancelled so it cannot act on streams added after the reset.
        handler.removeCallbacksAndMessages(null)
        featuredStreams.clear()
        featuredPrimary.clear()
        featuredSecondary.clear()
        thumbnailStreams.clear()
        allStreams.clear()
        publishState()
    }

    fun setUsers(usersDetailsList: Iterable<UserDetails>) {
        // The map is replaced, not merged. The details are re-applied to the visible lists but
        // nothing is published, so observers see them on the next publishState.
        usersByAlias.clear()
        for (userDetails in usersDetailsList) {
            usersByAlias[userDetails.userAlias] = userDetails
        }
        for (thumb in thumbnailStreams)
            applyUserDetails(thumb)
        for (featured in featuredStreams)
            applyUserDetails(featured)
        for (secondary in featuredSecondary)
            applyUserDetails(secondary)
        for (primary in featuredPrimary)
            applyUserDetails(primary)
    }

    /**
     * The rows are rebuilt in place on every publish. One or two streams all go to primary; three
     * on TABLET all go to primary.
     */
    fun setFeaturedStreams(featuredStreams: List<StreamUserState>?) {
        clearFeaturedLists()
        if (featuredStreams==null || featuredStreams.size==0 ) {
            featuredPrimary.clear()
            featuredSecondary.clear()
            return
        }
        // For example, 4 streams on TABLET give primary [0, 2] and secondary [1, 3]; on other
        // layouts 3 or 4 streams show the first two; 5 or more
        // show none.
        when (featuredStreams.size) {
            1, 2 -> this.featuredPrimary.addAll(featuredStreams)
            3 -> {
                if (layoutMode == LayoutSize.TABLET) {
                    this.featuredPrimary.addAll(featuredStreams)
                } else {
                    this.featuredPrimary.addAll(featuredStreams.subList(0, 2))
                }
            }
            4 -> {
                this.featuredPrimary.add(featuredStreams[0])
                this.featuredPrimary.add(featuredStreams[if (layoutMode == LayoutSize.TABLET) 2 else 1])
                if (layoutMode == LayoutSize.TABLET) {
                    this.featuredSecondary.add(featuredStreams[1])
                    this.featuredSecondary.add(featuredStreams[3])
                }
            }
            else -> { }
        }
    }

    //add the localparticipant stream
    fun addMyStream(myUserStream: StreamUserState) {
        // The local stream goes to the front of featured unless it is already listed there, and
        // sits alone at the front of allStreams after duplicates by streamId are removed.
        // trimFeatured then publishes.
        if (!featuredNames.contains(myUserStream.stream.streamId))
            featuredStreams.add(0, myUserStream)
        allStreams.removeAll(predicate = { it.stream.streamId == myUserStream.stream.streamId })
        allStreams.add(0, myUserStream)
        promoteFeatured()
        trimFeatured()
    }

    /**
     * Event-driven adds use forced=false, so the stream is stored in allStreams and the result is
     * published.
     */
    private fun addStream(stream: Stream, forced: Boolean = false) {
        val userStream = StreamUserState(stream)
        insertStream(userStream, forced)
    }

    fun containsStream(stream: Stream): Boolean {
        return allStreams.firstOrNull { userStream -> userStream.stream.streamId == stream.streamId } != null
    }

    // soft swap
    // @param userStream the publication to show
    fun addUserStream(userStream: StreamUserState) {
        // The stream moves to featured only if it is found among the thumbnails. Example: featured
        // [A, B] with size 2 and thumbnails [C, D]. If promoteFeatured returns early,
        // addUserStream(D) gives featured [D, A], then trimFeatured moves B, giving thumbnails [B,
        // C].
        if (!featuredNames.contains(userStream.stream.streamId)) {
            //get the userStream from the thumbnail to avoid duplicates
            // pick one of the thumbnails
            val indexAt = thumbnailStreams.indexOfFirst { it.stream.streamId == userStream.stream.streamId }
            if (indexAt != -1)
                featuredStreams.add(0, thumbnailStreams.removeAt(indexAt))
        }
        // The stream ends up once in allStreams, at index 0, whether or not it was featured.
        val indexAt = allStreams.indexOfFirst { it.stream.streamId == userStream.stream.streamId }
        if (indexAt != -1)
            allStreams.removeAt(indexAt)
        allStreams.removeAll { it.stream.streamId == userStream.stream.streamId }
        allStreams.add(0, userStream)
        promoteFeatured()
        trimFeatured()
    }

    // when user is leaving, we can either swap or just remove the view
    // @param userStream the publication leaving
    fun removeFeaturedStream(userStream: StreamUserState) {
        // Returns when the stream is not in the last featuredNames snapshot.
        if (!featuredNames.contains(userStream.stream.streamId)) {
            return
        }
        featuredStreams.remove(featuredStreams.first { it.stream.streamId == userStream.stream.streamId })
        // A local stream is also dropped from allStreams, and first throws if it is not there.
        if (userStream.isLocalStream) {
            val removeLocalStream = allStreams.first { it.stream.streamId == userStream.stream.streamId }
            allStreams.remove(removeLocalStream)
        }
        if (pendingStream != null && pendingStream?.stream?.streamId == userStream.stream.streamId) {
            featuredBlocked = false
            pendingStream = null
        } else if (pendingStream == null && userStream.stream.roomUser!!.label != SdkClient.instance.session!!.userId) {
            thumbnailStreams.add(userStream)
        }
        // Refills free featured slots from the front of the thumbnails. Example with size 2:
        // featured [A, B] and thumbnails [C]; removing B gives thumbnails [C, B], then featured
        // [A, C] and thumbnails [B].
        if (featuredStreams.size < layoutMode.size) {
            for (i in 0 until layoutMode.size - featuredStreams.size) {
                // Once the thumbnails run out, the remaining iterations add nothing.
                val removedStream = if (thumbnailStreams.size > 0) thumbnailStreams.removeAt(0) else null
                removedStream?.let(featuredStreams::add)
            }
        }
        publishState()
    }

}
