/*
 * An IllegalStateException that also carries an integer status code with its message.
 */
package kr.evberix.app.data

class RemoteHttpException(val status: Int, message: String) : IllegalStateException(message)
