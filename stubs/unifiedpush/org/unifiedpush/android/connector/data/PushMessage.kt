/* Stand-in for the UnifiedPush connector library: a message a distributor delivers. */
package org.unifiedpush.android.connector.data

class PushMessage(val content: ByteArray)
