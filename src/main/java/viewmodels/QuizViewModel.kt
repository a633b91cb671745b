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
import kotlinx.coroutines.launch

/**
 * The newer quiz's state, shared by its activity and sheets (ViewModelProvider(activity)). The
 * activity's default factory hands in its intent extras as saved state: ASSESSMENT_ID (the quiz),
 * QUESTION_ID (the question on screen) and LANGUAGES (the quiz's languages, the first selected
 * until the learner picks another; the pick is kept as SELECTED_LANGUAGE).
 */
class QuizViewModel(application: Application, private val state: SavedStateHandle) : AndroidViewModel(application) {

    private val options: List<LanguageOptionModel> =
        state.get<Array<String>>(LANGUAGES)?.map { LanguageOptionModel(it) }.orEmpty()

    private val selected = MutableLiveData<LanguageOptionModel>()

    val languageOptions: LiveData<List<LanguageOptionModel>> = MutableLiveData(options)

    val selectedLanguage: LiveData<LanguageOptionModel> = selected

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
        val form = hashMapOf("description" to description, "language" to (selected.value?.name ?: ""))
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.doPostRequest("v1/assessments/$assessmentId/questions/$questionId/feedback", form)
                if (response == null || response.statusCode != 200) {
                    Log.w(TAG, "Feedback not taken: ${response?.response}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Feedback not sent", e)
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
