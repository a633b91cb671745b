/*
 * Builds the rows of a quiz report's lazy list when it is applied to a LazyListScope. The header,
 * summary, performance and footer rows, with the fixed QuizReportComposables rows around them, are
 * always added. The description, section-level, goal-level, difficulty, section and goal rows are
 * added only when their text, view model flag or report field is present. The view model's flags
 * and report are read while the list is being built, so which rows appear follows their values at
 * that moment.
 */
package com.galridex.reader.activity

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import reports.DifficultyReport
import reports.GoalReport
import reports.SectionReport
import viewmodels.QuizReportViewModel

internal class QuizReportLazyContent(
    private val text: String?,
    private val viewModel: QuizReportViewModel,
    private val activity: QuizReportActivity,
    private val scoreState: State<Int?>,
    private val detailState: State<String?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(content = { QuizReportHeader(viewModel, activity, scoreState, detailState) })
        // A null or empty text skips both the description row and the fixed row before it.
        if (!text.isNullOrEmpty()) {
            lazyColumn.item(
                content = QuizReportComposables.lambda2
            )
            lazyColumn.item(content = { QuizReportDescription(text) })
        }
        lazyColumn.item(
            content = QuizReportComposables.lambda3
        )
        lazyColumn.item(content = { QuizReportSummary(viewModel) })
        lazyColumn.item(
            content = QuizReportComposables.lambda4
        )
        lazyColumn.item(content = { QuizReportPerformance(viewModel, detailState) })
        // Both the flag and a non-null sectionLevelReport are required, so if either is missing
        // both rows are left out.
        if (viewModel.showSectionLevelReport.value) {
            val reportResponse = viewModel.reportResponse.value
            if (reportResponse.practiceReport?.sectionLevelReport != null) {
                lazyColumn.item(
                    content = QuizReportComposables.lambda5
                )
                lazyColumn.item(content = { QuizReportSectionLevel(viewModel, detailState) })
            }
        }

        // Each of these checks reads reportResponse again rather than reusing the value read
        // above, so it sees the current value even when the section-level flag is off.
        val reportResponse1 = viewModel.reportResponse.value
        if (reportResponse1.practiceReport?.userGoalLevelReports != null) {
            lazyColumn.item(
                content = QuizReportComposables.lambda6
            )
            lazyColumn.item(
                content = {
                    QuizReportGoalLevel(viewModel, detailState)
                }
            )
        }

        val reportResponse2 = viewModel.reportResponse.value
        if (reportResponse2.practiceReport?.difficultyLevelReports != null) {
            lazyColumn.item(
                content = QuizReportComposables.lambda7
            )
            // When subtitleOf returns null, DifficultyReport gets an empty detail string.
            lazyColumn.item(
                content = {
                    val difficultyDetail =
                        subtitleOf(
                            detailState
                        )
                    DifficultyReport(
                        viewModel,
                        difficultyDetail ?: ""
                    )
                }
            )
        }

        if (viewModel.showSectionReport.value) {
            lazyColumn.item(
                content = QuizReportComposables.lambda8
            )
            lazyColumn.item(
                content = {
                    SectionReport(
                        viewModel,
                        activity
                    )
                }
            )

            // This check is nested under showSectionReport, so showGoalReport being true on its
            // own adds no goal rows.
            if (viewModel.showGoalReport.value){
                lazyColumn.item(
                    content = QuizReportComposables.lambda9
                )
                lazyColumn.item(
                    content = {
                        GoalReport(
                            viewModel,
                            activity
                        )
                    }
                )
            }
        }

        lazyColumn.item(
            content = QuizReportComposables.lambda10
        )

        lazyColumn.item(content = {
            QuizReportFooter(
                viewModel = viewModel,
                activity = activity,
                detailState = detailState
            )
        })
    }
}
