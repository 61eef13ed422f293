package provider

/** A user's details, under the name the chat screen gives them. */
typealias UserDetails = app.user.contacts.UserDetails
