/*
 * Holds thirteen reusable composable lambdas for the quiz report screen: two back-icon bodies,
 * nine identical spacer bodies, a "Go back to course" text body and a share-icon body. Each one is
 * built by composableLambdaInstance when the object is first accessed, so every caller shares that
 * one instance rather than allocating a new lambda on each recomposition. Every body runs the same
 * steps in the same order: decide whether to skip, open a trace section if tracing is on, emit its
 * content through the composer, then close the trace section. The lambdas keep no state of their
 * own, and all their work is driven by the Composer and the changed flags the caller passes in.
 */
package com.galridex.reader.activity

import androidx.compose.foundation.layout.r_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import c0.g0_2
import c0.j0_2
import d0.b_2
import n0.m2_2
import n0.w0_2
import n1.n1_2
import q0.a_2
import q0.o_2
import o0.b_2 as IconsPack

/**
 * Composable lambda singletons used by the quiz report screen.
 */
object QuizReportComposables {
    /**
     * The first argument is this lambda's group key. All thirteen keys in this object are
     * different, so copying a key into a new lambda would give two bodies the same group identity.
     */
    val backIcon1: (Composer, Int) -> Any? = composableLambdaInstance(622144388, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            // This branch runs only when the masked changed bits equal 2 and the composer reports
            // that it is skipping. The group is then kept as it was last composed, and no trace
            // section is opened.
            composer.skipToGroupEnd()
        } else {
            // Tracing is checked once before the start call and again before the end call, so
            // start and end are paired. The info string is the label this section shows in a
            // trace.
            if (isTraceInProgress()) {
                traceEventStart(
                    622144388, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-1.<anonymous> (QuizReportActivity.kt:203)"
                )
            }
            // Passes the vector returned by a_2.a for IconsPack.a.a(), the text "Back", null and
            // 0L. The two trailing integers are flag arguments read by the callee, so they must
            // change whenever the argument list changes.
            w0_2.b(
                a_2.a(IconsPack.a.a()),
                "Back",
                null,
                0L,
                composer,
                48,
                12
            )
            // Closes the section opened above. Leaving this out while a trace is running would
            // leave that section open.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Takes a b_2 argument that it never reads. Its skip test uses the mask 0x51 against 16
     * instead of 0xb against 2, and the same mask appears in goBackButtonContent, which also has
     * an extra leading parameter.
     */
    val itemSpacer1: (b_2, Composer, Int) -> Any? = composableLambdaInstance(368318900, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            // Skips only when both the flag test and composer.skipping allow it; otherwise the
            // spacer is emitted again.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    368318900, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-2.<anonymous> (QuizReportActivity.kt:227)"
                )
            }
            // Calls j0_2.a with r_2.i applied to Modifier and 16 dp. All nine spacers repeat this
            // exact call, so changing the gap means editing each of them.
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Same body as itemSpacer1, differing only in its group key and trace label. Keeping separate
     * instances gives each place that uses one its own group.
     */
    val itemSpacer2: (b_2, Composer, Int) -> Any? = composableLambdaInstance(1699139672, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1699139672, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-3.<anonymous> (QuizReportActivity.kt:230)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Third copy of the spacer body, with its own key and label.
     */
    val itemSpacer3: (b_2, Composer, Int) -> Any? = composableLambdaInstance(1215745046, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1215745046, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-4.<anonymous> (QuizReportActivity.kt:232)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    val itemSpacer4: (b_2, Composer, Int) -> Any? = composableLambdaInstance(73428061, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    73428061, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-5.<anonymous> (QuizReportActivity.kt:235)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Like the other spacers, the b_2 argument is discarded and the flag value 6 is passed
     * unchanged.
     */
    val itemSpacer5: (b_2, Composer, Int) -> Any? = composableLambdaInstance(-168269252, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -168269252, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-6.<anonymous> (QuizReportActivity.kt:239)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    val itemSpacer6: (b_2, Composer, Int) -> Any? = composableLambdaInstance(-409966565, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -409966565, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-7.<anonymous> (QuizReportActivity.kt:243)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    val itemSpacer7: (b_2, Composer, Int) -> Any? = composableLambdaInstance(-651663878, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -651663878, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-8.<anonymous> (QuizReportActivity.kt:247)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Eighth spacer, identical in behavior to the others apart from its key and label.
     */
    val itemSpacer8: (b_2, Composer, Int) -> Any? = composableLambdaInstance(1919319999, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1919319999, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-9.<anonymous> (QuizReportActivity.kt:250)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Last of the nine spacers. It follows the same skip, trace and emit order and produces the
     * same 16 dp call.
     */
    val itemSpacer9: (b_2, Composer, Int) -> Any? = composableLambdaInstance(732350420, false) { _: b_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    732350420, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-10.<anonymous> (QuizReportActivity.kt:254)"
                )
            }
            j0_2.a(
                r_2.i(Modifier, Dp(16f)),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Repeats backIcon1's body exactly under its own key, so two places can each show a back icon
     * without sharing one group.
     */
    val backIcon2: (Composer, Int) -> Any? = composableLambdaInstance(169082524, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    169082524, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-11.<anonymous> (QuizReportActivity.kt:299)"
                )
            }
            // Same arguments and flag values as in backIcon1, so both back icons render alike.
            w0_2.b(
                a_2.a(IconsPack.a.a()),
                "Back",
                null,
                0L,
                composer,
                48,
                12
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Ignores its g0_2 argument and emits the fixed text "Go back to course".
     */
    val goBackButtonContent: (g0_2, Composer, Int) -> Any? = composableLambdaInstance(1600538545, false) { _: g0_2, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1600538545, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-12.<anonymous> (QuizReportActivity.kt:372)"
                )
            }
            // Apart from the string and n1_2.b.h() in the third slot, every argument is null, 0,
            // 0L or false. The trailing values 390, 0 and 131066 are flag arguments tied to which
            // arguments are supplied, so they must be updated together with any argument that is
            // filled in.
            m2_2.b(
                "Go back to course", null, n1_2.b.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 390, 0, 131066
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Differs from the back icons in three ways: the vector comes from o_2.a, the text is "Share",
     * and the slot the back icons leave null gets a modifier. Its body otherwise follows the same
     * skip and trace steps.
     */
    val shareIcon: (Composer, Int) -> Any? = composableLambdaInstance(654025952, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    654025952, changed, -1,
                    "com.galridex.reader.activity.ComposableSingletons\$QuizReportActivityKt.lambda-13.<anonymous> (QuizReportActivity.kt:454)"
                )
            }
            // r_2.n is applied to Modifier and 22 dp. The flag arguments here are 432 and 8, not
            // the back icons' 48 and 12, which follows from that extra non-null argument, so they
            // have to be kept in step with it.
            w0_2.b(
                o_2.a(IconsPack.a.a()),
                "Share",
                r_2.n(Modifier, Dp(22f)),
                0L,
                composer,
                432,
                8
            )
            // Closes the share icon's trace section under the same tracing check as its start.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
