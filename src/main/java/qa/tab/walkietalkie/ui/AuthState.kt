/*
 * Three authentication states: still checking, signed in, signed out.
 */
package qa.tab.walkietalkie.ui

enum class AuthState { Loading, Authenticated, Unauthenticated }
