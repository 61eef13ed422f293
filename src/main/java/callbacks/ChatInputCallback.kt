package callbacks

/** What the chat input tells the chat screen: the text as it is typed, and the text sent. */
interface ChatInputCallback {
    fun onTextChanged(text: String)
    fun onSend(text: String)
}
