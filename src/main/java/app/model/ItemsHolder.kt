/*
 * Default getItems copies the provider's members into a new List.
 */
package app.model

import app.member.Member
import app.member.MemberProvider

interface ItemsHolder : MemberProvider {

    fun getItems(): List<Member> = members.toList()
}
