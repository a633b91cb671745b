/*
 * Shows the quiz summary as Compose content inside a data-bound layout, driven by a QuizViewModel
 * shared at activity scope. The view model supplies the title and item flows and receives submit
 * and retake actions. The optional QuizSummaryListener is told each time the summary is dismissed.
 * A system back press both submits and dismisses, like the submit button.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import composables.SummaryScaffold
import databinding.FragmentQuizSummaryBinding
import resources.R
import viewmodels.QuizViewModel

class QuizSummaryFragment : Fragment() {

    private lateinit var binding: FragmentQuizSummaryBinding
    private lateinit var quizViewModel: QuizViewModel
    /**
     * Stays null until setListener is called, and while it is null the dismiss callbacks do
     * nothing.
     */
    private var listener: QuizSummaryListener? = null

    companion object {
        @JvmStatic
        fun newInstance() = QuizSummaryFragment().apply {
            arguments = Bundle()
        }
    }

    interface QuizSummaryListener {
        fun onSummaryDismissed()
    }

    fun setListener(listener: QuizSummaryListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_quiz_summary, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so this fragment shares the view model instance with other
        // fragments of the same activity. It must be assigned before setUi and
        // setupBackPressHandler, because both read the lateinit field.
        quizViewModel = ViewModelProvider(requireActivity())[QuizViewModel::class.java]

        setUi()

        setupBackPressHandler()
    }

    private fun setupBackPressHandler() {
        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        // Because it is created enabled, it takes over back presses from the activity's default
        // handling.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.e("backPressSummaryScreeen", "called")
                    listener?.onSummaryDismissed()
                    quizViewModel.submitQuiz()
                }
            }
        )
    }

    private fun setUi() {
        binding.composeView.apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, matching the
            // fragment view lifetime.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent {
                // Collected only while the lifecycle is at least STARTED, so the UI recomposes as
                // the view model emits new summary data.
                val quizResponseList by quizViewModel.getSummaryItems().collectAsStateWithLifecycle()
                val quizTitle by quizViewModel.getSummaryTitle().collectAsStateWithLifecycle()

                MaterialTheme {
                    SummaryScaffold(
                        title = quizTitle,
                        items = quizResponseList,
                        modifier = Modifier.fillMaxSize(),
                        onSubmit = {
                            quizViewModel.submitQuiz()
                            listener?.onSummaryDismissed()
                        },
                        onRetake = {
                            quizViewModel.retakeQuiz()
                            listener?.onSummaryDismissed()
                        }
                    )
                }
            }
        }
    }

}
