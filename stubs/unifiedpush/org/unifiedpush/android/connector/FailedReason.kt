/* Stand-in for the UnifiedPush connector library: why a distributor refused a registration. */
package org.unifiedpush.android.connector

enum class FailedReason { INTERNAL_ERROR, NETWORK, ACTION_REQUIRED }
