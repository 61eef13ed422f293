package callbacks

/** Takes the result of a runtime permission request. */
interface PermissionListener {
    /** Returns true when this listener handled the result of [requestCode]. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
}
