package viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.galridex.reader.models.LanguageOptionModel
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A question of the quiz summary: its number and text, and whether the learner answered it. */
data class QuizSummaryItem(val number: Int, val question: String, val answered: Boolean)

/**
 * The newer quiz's state, shared by its activity and sheets (ViewModelProvider(activity)). The
 * activity's default factory hands in its intent extras as saved state: ASSESSMENT_ID (the quiz),
 * QUESTION_ID (the question on screen) and LANGUAGES (the quiz's languages, the first selected
 * until the learner picks another; the pick is kept as SELECTED_LANGUAGE). The summary holds the
 * quiz's questions and the learner's answers saved so far (the server's unfinished attempt).
 */
class QuizViewModel(application: Application, private val state: SavedStateHandle) : AndroidViewModel(application) {

    private val options: List<LanguageOptionModel> =
        state.get<Array<String>>(LANGUAGES)?.map { LanguageOptionModel(it) }.orEmpty()

    private val selected = MutableLiveData<LanguageOptionModel>()

    val languageOptions: LiveData<List<LanguageOptionModel>> = MutableLiveData(options)

    val selectedLanguage: LiveData<LanguageOptionModel> = selected

    private val summaryTitle = MutableStateFlow("")
    private val summaryItems = MutableStateFlow<List<QuizSummaryItem>>(emptyList())
    @Volatile private var answers = JSONObject()
    @Volatile private var timeSpent = 0L
    @Volatile private var answersLoaded = false
    @Volatile private var submitPending = false
    @Volatile private var summaryRequested = false

    init {
        val saved = state.get<String>(SELECTED_LANGUAGE)
        (options.firstOrNull { it.name == saved } ?: options.firstOrNull())?.let { selectLanguage(it) }
    }

    fun selectLanguage(option: LanguageOptionModel) {
        options.forEach { it.setSelected(it === option) }
        state[SELECTED_LANGUAGE] = option.name
        selected.value = option
    }

    /** Reports a problem with the question on screen (POST v1/assessments/{id}/questions/{questionId}/feedback). */
    fun submitFeedback(description: String) {
        val assessmentId = state.get<String>(ASSESSMENT_ID)
        val questionId = state.get<String>(QUESTION_ID)
        if (description.isBlank() || assessmentId.isNullOrEmpty() || questionId.isNullOrEmpty()) {
            return
        }
        post("v1/assessments/$assessmentId/questions/$questionId/feedback",
            hashMapOf("description" to description, "language" to (selected.value?.name ?: "")))
    }

    /** The quiz's title; asking for it (or the items) loads the summary once. */
    fun getSummaryTitle(): StateFlow<String> {
        loadSummary()
        return summaryTitle
    }

    /** Each question and whether the saved attempt answers it. */
    fun getSummaryItems(): StateFlow<List<QuizSummaryItem>> {
        loadSummary()
        return summaryItems
    }

    /** GET v1/assessments/{id}: the questions, and the answers and time of the unfinished attempt. */
    private fun loadSummary() {
        val assessmentId = state.get<String>(ASSESSMENT_ID)
        if (summaryRequested || assessmentId.isNullOrEmpty()) {
            return
        }
        summaryRequested = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.doGetRequest("v1/assessments/$assessmentId", HashMap(), true)
                if (response == null || response.statusCode != 200) {
                    Log.w(TAG, "Summary not loaded: ${response?.response}")
                    summaryRequested = false
                    return@launch
                }
                val quiz = JSONObject(response.response)
                synchronized(this@QuizViewModel) {
                    if (!answersLoaded) quiz.optJSONObject("incompleteAttempt")?.let {
                        answers = it.optJSONObject("selectedOptions") ?: JSONObject()
                        timeSpent = it.optLong("totalTime")
                    }
                    answersLoaded = true
                }
                if (submitPending) {
                    submitPending = false
                    submitQuiz()
                }
                val resource = quiz.getJSONObject("galridex:resource")
                val questions = resource.getJSONObject("galridex:questions").getJSONArray("question")
                summaryTitle.value = resource.optString("galridex:title")
                summaryItems.value = (0 until questions.length()).map {
                    val question = questions.getJSONObject(it)
                    QuizSummaryItem(it + 1, question.optString("text"), (answers.optJSONArray(question.getString("id"))?.length() ?: 0) > 0)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Summary not loaded", e)
                summaryRequested = false
            }
        }
    }

    /** Submits the saved answers (POST v1/assessments/{id}/submit), which the server scores. */
    fun submitQuiz() {
        val assessmentId = state.get<String>(ASSESSMENT_ID) ?: return
        synchronized(this) {
            if (!answersLoaded) {
                submitPending = true
                loadSummary()
                return
            }
        }
        post("v1/assessments/$assessmentId/submit", hashMapOf("selectedOptions" to answers.toString(), "totalTime" to timeSpent.toString()))
    }

    /** Starts the quiz again: the answers go, and the unfinished attempt is saved empty (POST v1/assessments/{id}/progress). */
    fun retakeQuiz() {
        val assessmentId = state.get<String>(ASSESSMENT_ID) ?: return
        synchronized(this) {
            answers = JSONObject()
            timeSpent = 0
            answersLoaded = true
        }
        summaryItems.value = summaryItems.value.map { it.copy(answered = false) }
        post("v1/assessments/$assessmentId/progress", hashMapOf("selectedOptions" to "{}", "totalTime" to "0"))
    }

    private fun post(path: String, form: HashMap<String, String>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.doPostRequest(path, form)
                if (response == null || response.statusCode != 200) {
                    Log.w(TAG, "$path not taken: ${response?.response}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "$path not sent", e)
            }
        }
    }

    companion object {
        private const val TAG = "QuizViewModel"
        const val ASSESSMENT_ID = "ASSESSMENT_ID"
        const val QUESTION_ID = "QUESTION_ID"
        const val LANGUAGES = "LANGUAGES"
        const val SELECTED_LANGUAGE = "SELECTED_LANGUAGE"
    }
}
