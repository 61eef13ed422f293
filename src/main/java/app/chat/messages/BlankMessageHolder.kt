/*
 * Wraps a row view for RecyclerView without any binding or state.
 */
package app.chat.messages

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BlankMessageHolder(view: View) : RecyclerView.ViewHolder(view)
