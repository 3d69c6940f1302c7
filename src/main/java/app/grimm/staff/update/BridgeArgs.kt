/*
 * Accepts bridge call arguments only when the JSObject has no keys.
 */
package app.grimm.staff.update

import com.getcapacitor.JSObject

object BridgeArgs {
    fun valid(args: JSObject): Boolean = args.length() == 0
}
