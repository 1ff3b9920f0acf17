/*
 * Holds one billing processor. initBillingLate must run before bp or releaseBillingInstance is
 * used, or the lateinit access throws.
 */
package io.norverex.backgrounderaser.util

import android.content.Context

import com.anjlab.android.iab.v3.BillingProcessor

class PaymentManager {
        lateinit var bp: BillingProcessor

        fun initBillingLate(context: Context, handler: BillingProcessor.IBillingHandler) {
                bp = BillingProcessor.newBillingProcessor(context, null, handler)
                bp.initialize()
        }

        fun releaseBillingInstance() {
                bp.release()
        }
}
