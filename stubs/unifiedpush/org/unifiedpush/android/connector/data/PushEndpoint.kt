/* Stand-in for the UnifiedPush connector library: the address a distributor gives an instance. */
package org.unifiedpush.android.connector.data

class PushEndpoint(val url: String, val temporary: Boolean)
