/*
 * An action that does nothing, usable wherever a () -> Unit is required.
 */
package chat.client

private object NoopAction : () -> Unit {

    override fun invoke() {}

}
