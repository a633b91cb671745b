/*
 * Shows an editable user profile screen: it loads the avatar from the server, builds extra input
 * rows from the profile configuration kept in the session, fills them with the user's saved
 * values, and posts the edited values back. onCreateView binds views and sets the phone and
 * subscription flags, then onViewCreated runs populateProfileFields before initViews, because the
 * phone, name and field flags that initViews reads are only set while the configuration is walked.
 * Picking an image goes through openImagePicker and onActivityResult, which uploads either the
 * avatar (request code 0) or a file for a configured field (request code 1), using the
 * pendingFieldKey, currentUploadView and uploadButton left by startImageUpload. The save button
 * checks the phone, then saveProfile gathers every dynamic input by its tag into one JSON object,
 * and postProfile sends it on a background AsyncTask that shares a single progressDialog with the
 * upload tasks.
 */
package com.galridex.reader.fragments

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import login.LoginEvent

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.Target
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.R
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.IntentParamsBuilder
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.ToastUtils
import com.galridex.reader.utility.UrlBuilder

import extensions.tintCompoundDrawables

import imageloading.ImageTransitions

import imagerequest.ImageRequestOptions

import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import com.galridex.reader.network.ApiClient
import com.galridex.reader.network.ServiceResponse

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import viewmodel.ProfileViewModel

/**
 * All state lives in fields that the lifecycle callbacks, click listeners and AsyncTask callbacks
 * read and write on the main thread; only the doInBackground bodies and uploadPicture run off it.
 */
class EditProfileFragment : Fragment() {

    // --- View References ---
    private lateinit var firstNameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var phoneEditText: EditText
    /**
     * Takes focus after a save tap, so the input being edited loses focus before the keyboard is
     * hidden.
     */
    private lateinit var dummyView: EditText
    private lateinit var saveButton: Button
    private lateinit var firstNameLabel: TextView
    private lateinit var emailLabel: TextView
    private lateinit var phoneLabel: TextView
    /**
     * Label over the GST state spinner; it is hidden or shown together with stateLayout in
     * populateProfileFields.
     */
    private var stateLabel: TextView? = null
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var phoneContainer: LinearLayout
    private lateinit var stateLayout: LinearLayout
    private lateinit var statesSpinner: Spinner
    private lateinit var innerContainer: LinearLayout
    private var closeButton: ImageView? = null
    private lateinit var cameraIcon: ImageView
    private var zoomOutFrame: FrameLayout? = null
    private var zoomInFrame: FrameLayout? = null
    private var containerLayout: LinearLayout? = null
    /**
     * This image view and zoomInImage get the same avatar thumbnail, and both are replaced by the
     * picked image when request code 0 returns.
     */
    private lateinit var zoomOutImage: ImageView
    private lateinit var zoomInImage: ImageView

    // --- Core State ---
    private lateinit var app: ApplicationLevel
    private lateinit var session: SessionUtility
    /**
     * Shared by uploadProfilePic, uploadFieldFile and postProfile: each onPreExecute builds it
     * only when it is null and then shows it, and each onPostExecute dismisses it; the two upload
     * tasks also reset it to null, while postProfile only dismisses it.
     */
    var progressDialog: ProgressDialog? = null
    private var shortAnimTime = 0

    // --- User Data ---
    private var firstName: String = ""
    /**
     * Holds the number read from phoneEditText at save time, after formatPhone has removed spaces
     * and '+'.
     */
    private var phoneNumber: String = ""
    /**
     * Sent as gstState in place of the spinner value whenever isRecurSubscription is true.
     */
    private var defaultGstState: String = "Outside India"
    /**
     * True when the session preference recurSubscriptionPlan2 equals "true" in any letter case; it
     * hides the state section and makes saveProfile send defaultGstState.
     */
    private var isRecurSubscription = false

    // --- Profile Field Flags ---
    private var hasProfileFields = false
    /**
     * Both hasProfileFields and this flag are set on every pass of the configuration loop,
     * whatever the key, so any non-empty userProfileFields array shows the name input and sends
     * fname on save.
     */
    private var hasFirstNameField = false
    /**
     * True only when a configured field has the key phone in any case; otherwise initViews hides
     * the phone row and saveProfile never sends a phone.
     */
    private var hasPhoneField = false
    /**
     * Mirrors phoneEditText.isEnabled as initViews sets it; the save listener reads and checks the
     * phone only while this is true.
     */
    private var phoneEnabled = true
    /**
     * When true, input is capped at 10 characters and the save tap rejects any formatted number
     * whose length is not exactly 10.
     */
    private var phoneMandatory = false
    /**
     * isEditable from the phone field's config; a phone that is already filled stays editable only
     * when this is true.
     */
    private var phoneEditable = false
    /**
     * The phone field's configured displayName, used as the input hint when no phone is saved.
     */
    private var phoneDisplayName: String = ""
    /**
     * isRequired from the phone field's config, true when the flag is absent; an empty phone then
     * blocks saving with an alert.
     */
    private var phoneRequired = true
    // Set in onCreateView from the session
    private var isPhoneLogin = false

    // --- Phone Change Tracking ---
    private var phoneChanged = false

    // --- File Upload State ---
    private val uploadedFileNames = HashMap<String, String>()
    /**
     * Points at the upload button of the file field being handled: populateProfileFields reassigns
     * it for each file field, each field's listeners set it back to their own button before
     * picking, and onActivityResult hides it when a field image comes back.
     */
    private var uploadButton: ImageView? = null
    /**
     * Key of the file field that opened the picker; onActivityResult uploads request code 1 images
     * under this key and uploads nothing when it is null or empty.
     */
    private var pendingFieldKey: String? = null
    /**
     * Image view of that same field; uploadFieldFile loads the uploaded image into it after a
     * successful upload.
     */
    private var currentUploadView: ImageView? = null

    /**
     * Created in onViewCreated and observed for the phone-verification signal and for error
     * messages.
     */
    private lateinit var profileViewModel: ProfileViewModel

    // Glide request manager for loading profile images in this fragment
    private var glideRequestManager: RequestManager? = null

    /**
     * Binds views, reads session flags, starts both avatar loads and sets labels; it does not read
     * the profile configuration, which is left to populateProfileFields.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.edit_profile_fragment, container, false)

        // Phone login flag from the session
        isPhoneLogin = SessionUtility.getInstance(requireContext()).isPhoneLogin

        // Bind views
        closeButton = view.findViewById(R.id.img_close)
        cameraIcon = view.findViewById(R.id.icon_image_view)
        zoomOutFrame = view.findViewById(R.id.frame_zoom_out)
        zoomInFrame = view.findViewById(R.id.frame_zoom_in)
        containerLayout = view.findViewById(R.id.container_1)
        zoomOutImage = view.findViewById(R.id.zoom_out_image)
        zoomInImage = view.findViewById(R.id.zoom_in_image)
        countryCodePicker = view.findViewById(R.id.ccp)
        phoneContainer = view.findViewById(R.id.phone_number_container)
        stateLayout = view.findViewById(R.id.states_list_container)
        statesSpinner = view.findViewById(R.id.state_spinner)
        emailLabel = view.findViewById(R.id.tv_profile_email)
        phoneLabel = view.findViewById(R.id.tv_profile_phone)
        stateLabel = view.findViewById(R.id.tv_state)

        // Initialize core state
        app = ApplicationLevel.getInstance()
        // The session supplies every value read later: flags, country codes, the saved user JSON,
        // the profile configuration and the stored phone.
        session = SessionUtility.getInstance(activity)
        // Only the text true, in any letter case, counts; any other or missing value leaves the
        // state section to be decided by the currency code.
        isRecurSubscription = session.getPreference("recurSubscriptionPlan2").equals("true", true)
        shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Certain apps require a 10-digit phone number
        val appName = resources.getString(R.string.packageName)
        if (appName.contains("vidyalankar")) {
            phoneMandatory = true
        }
        // Indian users in phone-login orgs: 10-digit phone number
        if (isPhoneLogin && session.getCountryCode() == "IN") {
            phoneMandatory = true
        }

        // Load profile picture
        glideRequestManager = Glide.with(requireActivity())
        // The profilePicVersion preference goes in as the v query value, so a new version string
        // gives a new URL and a new cache key. Example: base URL, user 42 and version 3 give base
        // + profile/42/thumb?&v=3.
        val thumbUrl = UrlBuilder.getUrl("BASE_URL") + "profile/" +
                app.getUserId_2() + "/thumb?&v=" +
                session.getStringValue("profilePicVersion")
        // The same request is made for both avatar views; each shows the avatar drawable until the
        // bitmap arrives.
        glideRequestManager!!
            .asBitmap()
            .load(thumbUrl)
            .apply(ImageRequestOptions.avatarOptions())
            .placeholder(R.drawable.avatar)
            .into(zoomOutImage)
        glideRequestManager!!
            .asBitmap()
            .load(thumbUrl)
            .apply(ImageRequestOptions.avatarOptions())
            .placeholder(R.drawable.avatar)
            .into(zoomInImage)

        // Camera icon: open image picker for the profile picture
        cameraIcon.setOnClickListener {
            // Request code 0 tells onActivityResult that the picked image is the profile picture.
            openImagePicker(0)
        }

        // Bind remaining views
        innerContainer = view.findViewById(R.id.inner_container)
        firstNameEditText = view.findViewById(R.id.first_name)
        firstNameLabel = view.findViewById(R.id.tv_first_name)
        emailEditText = view.findViewById(R.id.edit_profile_email)
        saveButton = view.findViewById(R.id.save_button)
        phoneEditText = view.findViewById(R.id.edit_profile_phone)
        dummyView = view.findViewById(R.id.dummy_view)

        // Set labels from string resources
        val txtTitle = view.findViewById<AppCompatTextView>(R.id.txt_title)
        txtTitle.text = app.getString(R.string.edit_profile, "edit_profile")
        firstNameLabel.text = app.getString(R.string.name, "name")
        emailLabel.text = app.getString(R.string.email, "email")
        phoneLabel.text = app.getString(R.string.phone, "phone")
        firstNameEditText.hint = app.getString(R.string.name, "name")
        emailEditText.hint = app.getString(R.string.email, "email")
        phoneEditText.hint = app.getString(R.string.phone, "phone")
        saveButton.text = app.getString(R.string.save, "save")

        return view
    }

    /**
     * Order matters: populateProfileFields sets hasPhoneField, hasFirstNameField, phoneEditable,
     * phoneRequired and phoneDisplayName, which initViews reads, and the country picker is locked
     * last, after initViews has applied a default country.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize ViewModel
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        // Close button navigates back
        setupCloseButton()

        // Build the profile fields, then fill the inputs
        populateProfileFields()
        initViews()
        observeViewModel()
        // For phone-login users the picker is set to the session country and locked, replacing the
        // default chosen in initViews.
        if (isPhoneLogin) {
            setupCountryPicker()
        }
    }

    // Lets the ViewModel hand off the needs-phone signal here for navigation.
    private fun observeViewModel() {
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed. When
        // the ViewModel reports true, the user is sent to EmailPhoneLoginActivity with the number
        // built from the picker's plus-prefixed code and the trimmed input, plus extras that mark
        // a profile phone edit.
        profileViewModel.phoneVerifyNeeded.observe(viewLifecycleOwner) { needed ->
            if (needed!!) {
                requireContext().startActivity(
                    Intent(requireActivity(), EmailPhoneLoginActivity::class.java)
                        .putExtra("IS_VERIFY_PHONE", true)
                        .putExtra(
                            "MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW",
                            countryCodePicker.getSelectedCountryCodeWithPlus() +
                                    phoneEditText.text.toString().trim())
                        .putExtra("UPDATE_PROFILE", true)
                        .putExtra("EDIT_PHONE", true)
                )
            }
        }
        // Null or empty messages are ignored; any other text is shown through ToastUtils.
        profileViewModel.errorMessage.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrEmpty()) {
                ToastUtils.show(msg)
            }
        }
    }


    /**
     * Sets the picker to the session country code and makes it unclickable, unfocusable and
     * disabled, so the user cannot change it.
     */
    private fun setupCountryPicker() {
        countryCodePicker.setCountryForNameCode(session.getCountryCode())
        countryCodePicker.isClickable = false
        countryCodePicker.isFocusable = false
        countryCodePicker.isEnabled = false
    }

    /**
     * Closing only hands off to the activity's back handling; nothing typed is saved.
     */
    private fun setupCloseButton() {
        closeButton?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Fills the phone, name and email inputs from the session and wires the save button.
     */
    private fun initViews() {
        // Nothing in this block runs unless populateProfileFields found a phone field in the
        // configuration.
        if (hasPhoneField) {
            // Links the picker to phoneEditText, then applies a default country from AppUtils,
            // which decides the code prefix compared below.
            countryCodePicker.registerPhoneNumberTextView(phoneEditText)
            val defaultCode = AppUtils.getDefaultCountryNameCode(activity, null)
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(defaultCode)

            // A saved phone that starts with the picker's current code has that code removed, so
            // only the local part is shown. Example: saved +919876543210 with picker +91 shows
            // 9876543210, while saved +14155550100 with picker +91 is shown whole, keeping its
            // '+'.
            val savedPhone = session.getStringValue("phone")
            if (savedPhone!!.isNotEmpty()) {
                val countryCode = countryCodePicker.getSelectedCountryCodeWithPlus()!!
                if (savedPhone.startsWith(countryCode)) {
                    val number = savedPhone.replace(countryCode, "")
                    phoneEditText.setText(formatPhone(number))
                } else {
                    phoneEditText.setText(formatPhone(savedPhone))
                }
            } else {
                // With no saved phone, the configured display name becomes the hint.
                phoneEditText.hint = phoneDisplayName
            }

            phoneContainer.visibility = View.VISIBLE

            // The filter limits what can be typed from here on; text set above, before the filter
            // existed, is not trimmed.
            if (phoneMandatory == true) {
                applyPhoneLengthFilter()
            }

            // The phone can be edited when the input is still empty or the config allows editing;
            // a saved number is otherwise locked along with the picker's clicks, and phoneEnabled
            // records the choice so the save path skips the phone.
            val enablePhone = phoneEditText.text.isEmpty() || phoneEditable == true
            phoneEditText.isEnabled = enablePhone
            countryCodePicker.isClickable = enablePhone
            phoneEnabled = enablePhone
        } else {
            phoneContainer.visibility = View.GONE
        }

        // The name is filled only when the configuration turned the name input on; the email is
        // filled from the session every time.
        if (hasFirstNameField) {
            firstNameEditText.setText(session.getStringValue("fname"))
        }
        emailEditText.setText(session.getEmail())

        // Save button: validate fields then save
        saveButton.setOnClickListener {

            // Without a name field, firstName keeps its old value and saveProfile does not send
            // it.
            if (hasFirstNameField) firstName = firstNameEditText.text.toString()

            if (hasPhoneField == true && phoneEnabled == true) {
                // formatPhone drops spaces and '+', keeping one leading '+' if the input began
                // with one. Example: '98765 43210' becomes '9876543210', length 10, and passes;
                // '+91 98765 43210' becomes '+919876543210', length 13, and is rejected while
                // phoneMandatory is on.
                phoneNumber = formatPhone(phoneEditText.text.toString().trim())
                if (phoneMandatory == true && phoneNumber.length != 10) {
                    Toast.makeText(
                        activity,
                        app.getString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                // The value sent is the picker's plus-prefixed code followed by the number with
                // spaces removed. Example: +91 and 9876543210 give +919876543210. An empty number
                // stays empty, so a bare code is never sent.
                val formatted =
                    if (phoneNumber.isEmpty()) "" else countryCodePicker.getSelectedCountryCodeWithPlus() + Regex(
                        " "
                    ).replace(phoneNumber, "")
                // An empty number blocks saving when the phone field is required, whether or
                // not phoneMandatory is set.
                if (phoneNumber.isEmpty() && phoneRequired) {
                    AppUtils.showAlert(
                        activity, app.getString(R.string.error, "error"),
                        app.getString(R.string.valid_phone_number_alert, "valid_phone_number_alert")
                    )
                } else {
                    // Any non-empty number goes on to saveProfile whether or not the field is
                    // required; an empty one reaches here only when the field is not required.
                    saveProfile("$formatted")
                }
            } else {
                // Phone hidden or locked: saveProfile gets an empty string, so no phone goes into
                // the request.
                saveProfile("")
            }
            // Runs after saveProfile has started or the alert has shown; the 10-digit toast branch
            // returns before this line, so the keyboard stays open there.
            dummyView.requestFocus()
            hideKeyboard(activity, it)
        }

        // Same lock as setupCountryPicker, but only when the session country code is IN, and it
        // sets the picker from the country name code.
        if (isPhoneLogin) {
            if (session.getCountryCode() == "IN") {
                countryCodePicker.setCountryForNameCode(session.getCountryNameCode())
                countryCodePicker.isClickable = false
                countryCodePicker.isFocusable = false
                countryCodePicker.isEnabled = false
            }
        }

    }



    /**
     * Replaces every existing filter on the phone input with one 10-character limit.
     */
    fun applyPhoneLengthFilter() {
        phoneEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
    }

    /**
     * Builds the "required" label suffix for a field
     */
    private fun requiredMarker(isRequired: Boolean): String = if (isRequired) "*" else ""

    /**
     * Finds the index of a GST state name in the state list array.
     *
     * @param stateName The state name from the user's saved data
     * @return The index in state_list array, or 0 if not found
     */
    private fun findStatePosition(stateName: String): Int {
        // Matching ignores letter case and returns the first hit; an unknown or empty name selects
        // position 0, the first entry of the list.
        val stateList = resources.getStringArray(R.array.state_list)
        for (i in stateList.indices) {
            if (stateList.get(i).equals(stateName, true)) {
                return i
            }
        }
        return 0
    }

    /**
     * Shows the GST state section when it applies and builds the dynamic profile fields
     * from the org's profile configuration, pre-filled with the user's saved values.
     */
    private fun populateProfileFields() {
        // Malformed JSON in the config or the saved user data jumps to the catch below, which
        // stops the loop and leaves the rows built so far in place.
        try {
            val profileData = session.getProfileJson()
            // The saved user JSON is parsed here so each field's saved value can be looked up by
            // its key.
            val userData = JSONObject(session.getUserJson())

            val currencyCode = session.getCurrencyCode()
            // The state section shows only for users without a recurring subscription whose
            // currency is INR, and a saved gstState then selects its entry in the fixed state
            // list.
            if (isRecurSubscription) {
                stateLayout.visibility = View.GONE
                stateLabel?.visibility = View.GONE
            } else if (currencyCode == "INR") {
                stateLayout.visibility = View.VISIBLE
                stateLabel?.visibility = View.VISIBLE
                if (userData.has("gstState")) {
                    statesSpinner.setSelection(findStatePosition(userData.getString("gstState")))
                }
            } else {
                stateLayout.visibility = View.GONE
                stateLabel?.visibility = View.GONE
            }


            // Without a userProfileFields array no rows are built, so hasPhoneField and
            // hasFirstNameField stay false: initViews hides the phone row and does not fill the
            // name.
            if (!profileData.has("userProfileFields")) return

            val inflater = activity!!.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val fields: JSONArray = profileData.getJSONArray("userProfileFields")
            val inputWidth = AppUtils.toPixels(
                activity,
                resources.getInteger(R.integer.login_screen_editbox_width)
            )
            val inputHeight = AppUtils.toPixels(activity, 40)
            val layoutParams = LinearLayout.LayoutParams(inputWidth, inputHeight)
            layoutParams.setMargins(0, IntentParamsBuilder.dpToPx(10.0f), 0, IntentParamsBuilder.dpToPx(10.0f))

            // Each entry becomes one row appended to innerContainer in array order, and its key
            // becomes the tag of the row's input, which saveProfile uses to find it again.
            for (i in 0..<fields.length()) {
                hasProfileFields = true
                hasFirstNameField = true
                firstNameEditText.visibility = View.VISIBLE
                firstNameLabel.visibility = View.VISIBLE
                val field = fields.getJSONObject(i)
                val fieldKey = field.getString("key")
                // isEditable is true when the flag is absent; it is a var because a file field
                // with no saved file forces it back to true.
                var isEditable = field.optBoolean("isEditable", true)
                // Here a missing isRequired counts as true for the star and for the phone rule,
                // while saveProfile reads the same flag with a default of false.
                val isRequired = field.optBoolean("isRequired", true)

                // A phone entry, matched in any case, builds no row; it only sets the flags and
                // the static label that initViews uses.
                if (fieldKey.equals("phone", true)) {
                    // Phone: the static phone input is filled in initViews()
                    hasPhoneField = true
                    phoneDisplayName = field.getString("displayName")
                    // Example: displayName Mobile with isRequired true gives the label Mobile*.
                    phoneLabel.text =
                        "${field.getString("displayName")}${requiredMarker(isRequired)}"
                    phoneEditable = isEditable
                    phoneRequired = isRequired
                } else if (field.has("type") && field.getString("type").equals("list", true)) {
                    // List fields inflate a spinner row whose options come from
                    // AppUtils.getListOptions; the key is set as the spinner's tag, and
                    // saveProfile treats a selection equal to the display name as no choice.
                    val spinnerContainer = inflater.inflate(R.layout.new_dynamic_spinner, null) as LinearLayout
                    val spinner = spinnerContainer.findViewById<Spinner>(R.id.state_spinner)
                    val stateLabel = spinnerContainer.findViewById<TextView>(R.id.tv_state)
                    stateLabel.text = "${field.getString("displayName")}${requiredMarker(isRequired)}"
                    spinner.tag = fieldKey
                    val options = AppUtils.getListOptions(
                        field.getString("displayName"),
                        field.getJSONArray("listValues")
                    )
                    val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, options)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinner.adapter = adapter
                    // The saved value is preselected through AppUtils.indexOfValue, and the
                    // isEditable lock is applied only when a saved value exists, so an empty list
                    // field stays selectable.
                    if (userData.has(fieldKey)) {
                        spinner.setSelection(AppUtils.indexOfValue(userData.getString(fieldKey), options))
                        spinner.isEnabled = isEditable
                    }
                    innerContainer.addView(spinnerContainer)
                } else if (field.has("type") && field.getString("type").equals("radio", true)) {
                    // Radio fields get one RadioButton per listValues entry, each with a generated
                    // id so the group can report checkedRadioButtonId to saveProfile.
                    val radioContainer =
                        inflater.inflate(R.layout.new_dynamic_radio_button_container, null) as LinearLayout
                    val containerParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    containerParams.setMargins(5, 0, 0, 0)
                    radioContainer.layoutParams = containerParams

                    val radioLabel = radioContainer.findViewById<TextView>(R.id.radio_button_label)
                    radioLabel.text = "${field.getString("displayName")}${requiredMarker(isRequired)}"

                    val radioGroup = radioContainer.findViewById<RadioGroup>(R.id.radio_group)
                    radioGroup.tag = fieldKey

                    val hasValue = userData.has(fieldKey)
                    val listValues = field.getJSONArray("listValues")
                    for (j in 0..<listValues.length()) {
                        val radioButton = RadioButton(activity)
                        radioButton.typeface = ResourcesCompat.getFont(
                            requireContext(),
                            R.font.inter_regular_400
                        )
                        radioButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral30))
                        radioButton.id = View.generateViewId()
                        radioButton.text = listValues.getString(j)
                        // The button whose text matches the saved value in any case starts
                        // checked; buttons and group are disabled only when a value is saved and
                        // the field is not editable.
                        if (hasValue && listValues.getString(j).equals(userData.getString(fieldKey), true)) {
                            radioButton.isChecked = true
                        }
                        if (hasValue) {
                            radioButton.isEnabled = isEditable
                        }
                        radioGroup.addView(radioButton)
                    }
                    if (hasValue) {
                        radioGroup.isEnabled = isEditable
                    }
                    innerContainer.addView(radioContainer)
                } else if (field.has("type") && field.getString("type").equals("file", true)) {
                    // A file counts as present only when the key exists and its string is
                    // non-empty.
                    val userHasFile =
                        userData.has(fieldKey) && userData.optString(fieldKey, "").isNotEmpty()
                    val fileContainer = inflater.inflate(R.layout.new_dynamic_file_upload_container, null) as LinearLayout
                    val fileImageView = fileContainer.findViewById<ImageView>(R.id.img_file)
                    val fileLabel = fileContainer.findViewById<TextView>(R.id.tv_profile_label)
                    // Each file field reassigns this; its click listeners point it back at their
                    // own button, which onActivityResult hides.
                    uploadButton = fileContainer.findViewById(R.id.dynamic_upload_button)
                    // Captures this field's own button, so the listeners below can point
                    // uploadButton back at it after later file fields have reassigned the shared
                    // field.
                    val fieldUploadButton = uploadButton

                    fileLabel.text = "${field.getString("displayName")}${requiredMarker(isRequired)}"
                    fileLabel.tag = fieldKey

                    // A saved file name is recorded in uploadedFileNames, so saveProfile sends it
                    // again even when the user picks nothing new.
                    if (userHasFile) {
                        uploadButton?.visibility = View.GONE
                        val uploadedFileName = userData.getString(fieldKey)
                        System.out.println("imagName $uploadedFileName")
                        uploadedFileNames[fieldKey] = uploadedFileName

                        // A stored name may already carry a ?v= query, so the auth parameters are
                        // joined with & in that case and with ? otherwise. Example: a.png?v=2 gets
                        // &authToken=..., while a.png gets ?authToken=....
                        val separator = if (uploadedFileName.contains("?v=")) "&authToken=" else "?authToken="
                        val imageUrl = uploadedFileName + separator +
                                app.getAuthToken() + "&userId=" + app.getUserId_2() +
                                "&orgId=" + app.getOrgId() + "&mobile=mobile"
                        // Full address is BASE_URL, then profile/images/, then the name with its
                        // auth query.
                        val fullUrl = UrlBuilder.getUrl("BASE_URL") + "profile/images/" + imageUrl

                        if (imageUrl.isNotEmpty()) {
                            uploadButton?.visibility = View.GONE
                        }
                        fileImageView.visibility = View.VISIBLE
                        // Loaded at original size with the default transition; the ?. chain loads
                        // nothing if glideRequestManager is null.
                        val uploadedUrl = glideRequestManager
                            ?.load(fullUrl)
                            ?.transition(ImageTransitions.defaultTransition())
                            ?.override(Target.SIZE_ORIGINAL) as RequestBuilder<*>?
                        uploadedUrl?.into(fileImageView)
                        // With a saved file the button stays hidden; its enabled state and its
                        // alpha of 1.0 or 0.4 only follow isEditable.
                        uploadButton?.isEnabled = isEditable
                        if (isEditable) {
                            uploadButton?.alpha = 1.0f
                        } else {
                            uploadButton?.alpha = 0.4f
                        }
                    } else {
                        // Nothing uploaded yet: the field can always be filled in
                        if (!isEditable) {
                            isEditable = true
                        }
                        // The button is shown so the first upload can be made.
                        uploadButton?.visibility = View.VISIBLE
                    }

                    // The button and the image both open the picker only while isEditable is true;
                    // the check reads the captured var, so the forced true above applies here.
                    uploadButton?.setOnClickListener {
                        if (isEditable) {
                            uploadButton = fieldUploadButton
                            startImageUpload(fieldKey, fileImageView)
                        }
                    }

                    fileImageView.setOnClickListener {
                        if (isEditable) {
                            uploadButton = fieldUploadButton
                            startImageUpload(fieldKey, fileImageView)
                        }
                    }
                    innerContainer.addView(fileContainer)
                } else {
                    // Any other or missing type becomes a text row: only number switches to
                    // numeric input, and date adds a picker.
                    val textContainer = inflater.inflate(R.layout.new_dynamic_edit_text, null)
                    val editText = textContainer.findViewById<EditText>(R.id.edit_text_view)
                    val textLabel = textContainer.findViewById<TextView>(R.id.tv_profile_label)
                    editText.hint = field.getString("displayName")
                    textLabel.text = "${field.getString("displayName")}${requiredMarker(isRequired)}"

                    val editParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    editParams.setMargins(0, IntentParamsBuilder.dpToPx(6.0f), 0, IntentParamsBuilder.dpToPx(6.0f))
                    editParams.gravity = Gravity.CENTER_HORIZONTAL
                    editText.layoutParams = editParams
                    editText.tag = fieldKey

                    if (field.optString("type").equals("number", true)) {
                        editText.inputType = InputType.TYPE_CLASS_NUMBER
                    } else {
                        editText.inputType = InputType.TYPE_CLASS_TEXT
                    }

                    // Date fields are not focusable, so taps reach the click listener, which opens
                    // a DatePickerDialog set to today.
                    if (field.optString("type").equals("date", true)) {
                        editText.isFocusable = false
                        editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_date_new
                            ),
                            null
                        )
                        editText.tintCompoundDrawables(R.color.colorNeutral50)
                        editText.setOnClickListener {
                            val calendar = Calendar.getInstance()
                            val datePickerDialog = DatePickerDialog(
                                requireActivity(),
                                DatePickerDialog.OnDateSetListener { _, year, month, day ->
                                    val monthStr = if (month + 1 < 10) "0${month + 1}" else "${month + 1}"
                                    // The dialog's month is zero-based, so 1 is added, and month
                                    // and day are padded to two digits. Example: month 8 and day 3
                                    // are written as 09 and 03 after the year, joined by dashes.
                                    val dayStr = if (day < 10) "0$day" else "$day"
                                    editText.setText("$year-$monthStr-$dayStr")
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                            )
                            datePickerDialog.show()
                        }
                    }

                    // A saved non-empty value fills the row, and the isEditable lock is applied
                    // only when the row has text, so empty rows stay editable.
                    if (userData.has(fieldKey) && userData.getString(fieldKey).isNotEmpty()) {
                        editText.setText(userData.getString(fieldKey))
                    }

                    if (editText.text.toString().isNotEmpty()) {
                        editText.isEnabled = isEditable
                    }
                    innerContainer.addView(textContainer)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // region Image Handling

    /** Opens the system gallery/file picker to select an image. */
    private fun openImagePicker(requestCode: Int) {
        // Asks for WRITE_EXTERNAL_STORAGE first; when it is missing, the permission is requested
        // with code 1 and the picker is not opened, so the user has to tap again.
        val permissions = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!AppUtils.hasPermissions(activity, *permissions)) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                permissions,
                1
            )
        } else {
            val intent = Intent()
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_PICK)
            startActivityForResult(
                Intent.createChooser(intent, app.getString(R.string.select_image, "select_image")),
                requestCode
            )
        }
    }

    /** Handles the result from the image picker: resize, display, and upload the selected image. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // bitmap and imageName stay null and empty unless a readable file path is found; a null
        // bitmap at the end brings up the unsupported-file toast.
        super.onActivityResult(requestCode, resultCode, data)
        var bitmap: Bitmap? = null
        var imageName = ""

        // A cancelled pick skips everything here, the unsupported-file toast included.
        if (resultCode == Activity.RESULT_OK) {
            val imageUri = data!!.data

            if (imageUri != null) {
                // Preview the selected profile picture
                if (requestCode == 0) {
                    glideRequestManager!!
                        .asBitmap()
                        .load(imageUri)
                        .apply(ImageRequestOptions.avatarOptions())
                        .placeholder(R.drawable.avatar)
                        .into(zoomOutImage)
                    glideRequestManager!!
                        .asBitmap()
                        .load(imageUri)
                        .apply(ImageRequestOptions.avatarOptions())
                        .placeholder(R.drawable.avatar)
                        .into(zoomInImage)
                }

                // The content URI is turned into a file path through the MediaStore DATA column; a
                // provider that gives no such column or no row leaves imagePath null and shows the
                // generic error toast.
                val filePathColumn = arrayOf<String?>(MediaStore.Images.Media.DATA)
                val cursor = requireActivity().contentResolver
                    .query(imageUri, filePathColumn, null, null, null)

                if (cursor != null) {
                    // use closes the cursor once the first row has been read.
                    val imagePath: String? = cursor.use {
                        val columnIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
                        if (columnIndex >= 0 && it.moveToFirst()) it.getString(columnIndex) else null
                    }

                    if (imagePath != null && imagePath.isNotEmpty()) {
                        // imageName is the text after the last slash. Example:
                        // /storage/x/IMG_1.jpg gives IMG_1.jpg.
                        imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1)
                        val options = BitmapFactory.Options()
                        // The first decode reads only the dimensions, which
                        // AppUtils.calculateInSampleSize uses with a 120 by 120 target.
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(imagePath, options)
                        val sampleSize =
                            AppUtils.calculateInSampleSize(options, 120, 120)
                        // Field uploads cap the sample size at MAX_SAMPLE_SIZE; the avatar uses
                        // the computed value as is. Example: a computed 16 becomes 8 for code 1
                        // and stays 16 for code 0.
                        options.inSampleSize =
                            if (requestCode == 1 && sampleSize > MAX_SAMPLE_SIZE) MAX_SAMPLE_SIZE else sampleSize
                        options.inJustDecodeBounds = false
                        bitmap = BitmapFactory.decodeFile(imagePath, options)
                    } else {
                        Toast.makeText(
                            activity,
                            app.getString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Upload the resized image
                val contentType =
                    requireActivity().getContentResolver().getType(imageUri)
                // The avatar is compressed at quality 80 and field images at 100 by
                // AppUtils.compressBitmap; the content type comes from the resolver and may be
                // null.
                if (requestCode == 0 && bitmap != null) {
                    uploadProfilePic(contentType, AppUtils.compressBitmap(bitmap, 80))
                } else if (requestCode == 1 && bitmap != null && imageName.isNotEmpty()) {
                    val fieldKey = pendingFieldKey
                    // With no pending key the field image is decoded but not uploaded.
                    if (fieldKey != null && fieldKey.isNotEmpty()) {
                        uploadButton?.setVisibility(View.GONE)
                        uploadFieldFile(fieldKey, imageName, contentType, AppUtils.compressBitmap(bitmap, 100))
                    }
                }
            }

            // This can also follow the generic error toast when the path lookup failed, so the
            // user may see two messages.
            if (bitmap == null) {
                Toast.makeText(
                    activity,
                    app.getString(R.string.unsupported_file_alert, "unsupported_file_alert"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** Remembers the field and image view, then opens the image picker for a file upload field. */
    private fun startImageUpload(fieldKey: String, imageView: ImageView) {
        // Must run before openImagePicker(1), because onActivityResult and uploadFieldFile read
        // these two fields to know which row the result belongs to; picking for another field
        // overwrites them.
        pendingFieldKey = fieldKey
        currentUploadView = imageView
        openImagePicker(1)
    }

    // endregion

    // region API Calls

    /** Uploads the user's profile picture. */
    fun uploadProfilePic(fileType: String?, imagePath: ByteArray?) {
        // onPreExecute shows the shared dialog on the main thread, doInBackground calls
        // uploadPicture off it, and onPostExecute dismisses the dialog and then either shows an
        // error or asks the session to refresh the user data.
        object : AsyncTask<Void, Void, String?>() {
            override fun doInBackground(vararg params: Void?): String? {
                return uploadPicture(fileType, imagePath)
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                }
                // Anything other than true in any case, null included, counts as failure.
                if (!result.equals("true", true)) {
                    Toast.makeText(
                        activity,
                        app.getString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    session.refreshUserData()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getString(R.string.updating, "updating"))
                }
                if (!progressDialog!!.isShowing) progressDialog!!.show()
            }
        }.execute(null, null, null)
    }
    /** Uploads a file for a specific profile field (document/image upload field). */
    fun uploadFieldFile(key: String, fileName: String?, fileType: String?, imagePath: ByteArray?) {
        object : AsyncTask<Void, Void, String?>() {
            /**
             * Lives on the task object: doInBackground sets it and onPostExecute reads it.
             */
            var uploadedFileName: String? = null
            override fun doInBackground(vararg params: Void?): String? {
                try {
                    // Posts the image as multipart to /users/<key>/uploadField with no extra form
                    // fields; only status 200 with a fileName in the JSON body counts as success,
                    // and any exception returns false.
                    val resp = ApiClient.doPostRequestWithMultiPart(
                        "/users/" + key + "/uploadField",
                        HashMap<String?, String?>(),
                        imagePath,
                        fileName,
                        fileType
                    )
                    if (resp.getStatusCode() == 200) {
                        val json = JSONObject(resp.getResponse())
                        uploadedFileName = json.getString("fileName")
                        return "true"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return "false"
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing()) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                }
                if (!result.equals("true", true)) {
                    Toast.makeText(
                        activity,
                        app.getString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    System.out.println("fileName-->> " + uploadedFileName)
                    // The server's file name is recorded under the key so saveProfile sends it,
                    // and the view tagged with the key, the row's label, shows the local file
                    // name.
                    uploadedFileNames.put(key, uploadedFileName!!)
                    innerContainer.findViewWithTag<TextView>(key).text = fileName

                    // If no upload view is remembered, the image is not reloaded, but the name
                    // stays recorded.
                    val imageView = currentUploadView
                    if (imageView == null) return
                    // Same auth-query rule as in populateProfileFields: & when the name already
                    // has ?v=, else ?.
                    uploadedFileName = uploadedFileName + if (
                        uploadedFileName!!.contains("?v=")
                    ) "&authToken=" else "?authToken="
                    uploadedFileName += app.getAuthToken() + "&userId=" + app.getUserId_2() +
                            "&orgId=" + app.getOrgId() + "&mobile=mobile"
                    val imageUrl =
                        UrlBuilder.getUrl("BASE_URL") + "profile/images/" + uploadedFileName
                    val targetToLoadImage = glideRequestManager!!
                        .load(imageUrl)
                        .transition(ImageTransitions.defaultTransition())
                        .override(Target.SIZE_ORIGINAL) as RequestBuilder<*>
                    targetToLoadImage.into(imageView)
                    imageView.setVisibility(View.VISIBLE)
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getString(R.string.updating, "updating"))
                }
                if (!progressDialog!!.isShowing()) progressDialog!!.show()
            }
        }.execute(null, null, null)
    }

    /** Uploads the profile picture bitmap to the server. Returns "true" or "false". */
    fun uploadPicture(fileType: String?, imagePath: ByteArray?): String? {
        // Runs on the background thread and returns the text true or false for onPostExecute; the
        // file name is profile_ plus the current epoch milliseconds with a .png ending, whatever
        // the content type.
        var success = "false"
        try {
            val url = "/users/" + app.getUserId_2() + "/uploadpic"
            val data = HashMap<String?, String?>()
            val profilePicName = String.format("profile_%d.png", Date().time)

            val result = ApiClient.doPostRequestWithMultiPart(
                url,
                data,
                imagePath,
                profilePicName,
                fileType
            )
            if (result.getStatusCode() == 200) {
                // A 200 sets HomeActivity.profilePicChanged, a static flag other screens can read;
                // any exception leaves the result false.
                HomeActivity.profilePicChanged = true
                success = "true"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    /** Validates all profile fields and saves them to the server. */
    private fun saveProfile(phoneNumber: String?) {

        // Phone-login users: remember whether the number differs from the saved one.
        if (isPhoneLogin) {
            // phoneChanged becomes true only when a non-empty number differs, case-sensitively,
            // from the saved phone; it is not reset here, so it stays true for later saves.
            val existing = session.getStringValue("phone")
            if (!phoneNumber.isNullOrEmpty() && !phoneNumber.equals(existing, false)) {
                phoneChanged = true
            }
        }

        // userData gathers only the keys to send, and postProfile posts it as one JSON string.
        val userData = JSONObject()
        try {
            // For recurring subscriptions, default to "Outside India"
            if (isRecurSubscription) {
                userData.put("gstState", defaultGstState)
            } else {
                // The spinner's placeholder text *Select State, in any case, means no choice, so
                // gstState is left out.
                if (!statesSpinner.selectedItem.toString().equals("*Select State", true)) {
                    userData.put("gstState", statesSpinner.selectedItem.toString())
                }
            }

            if (hasFirstNameField == true) {
                userData.put("fname", this.firstName)
            }

            // Phone: not resent here for phone-login users in India, nor sent when left empty
            val skipPhone = isPhoneLogin && session.getCountryCode() == "IN"
            // Example: a phone-login user in India who types a new number gets no phone in this
            // request, but phoneChanged starts verification after the save succeeds.
            if (!skipPhone && hasPhoneField == true && phoneEnabled == true && !phoneNumber.isNullOrEmpty()) {
                userData.put("phone", phoneNumber)
            }

            // The required-field checks run only when the configuration had at least one field.
            if (hasProfileFields == true) {
                var missingRequired = ""
                val fields: JSONArray = session.getProfileJson().getJSONArray(
                    "userProfileFields"
                )

                for (i in 0..<fields.length()) {
                    val field = fields.getJSONObject(i)
                    // Default false here: a field without isRequired is never reported as missing.
                    val isRequired = field.optBoolean(
                        "isRequired", false
                    )
                    val fieldKey = field.getString("key")

                    // Skip phone and firstName
                    if (fieldKey.equals("fname", true)
                        || fieldKey.equals("phone", true)
                    ) continue

                    // Finds the row by the key tag set in populateProfileFields; a view that is
                    // not found or is of a type not handled below adds nothing.
                    val fieldView = innerContainer.findViewWithTag<View?>(
                        field.getString("key")
                    )
                    // File fields are checked by type first and use uploadedFileNames rather than
                    // the view, since their tagged view is the label.
                    if (field.has("type") && field.getString("type").equals("file", true)) {
                        // File upload field
                        if (uploadedFileNames.containsKey(fieldKey) &&
                            !uploadedFileNames.get(fieldKey).isNullOrEmpty()
                        ) {
                            userData.put(fieldKey, uploadedFileNames.get(fieldKey))
                        } else if (isRequired) {
                            missingRequired += ", " + field.getString("displayName")
                        }
                    } else if (fieldView is EditText) {
                        if (fieldView.text.length > 0) {
                            userData.put(fieldKey, fieldView.text)
                        } else if (isRequired) {
                            missingRequired += ", " + field.getString("displayName")
                        }
                    } else if (fieldView is Spinner) {
                        // A selection equal to the field's displayName is treated as no choice.
                        // When the field is not required, nothing is sent for it.
                        if (fieldView.selectedItem.toString()
                                .equals(field.getString("displayName"), true)
                        ) {
                            if (isRequired) missingRequired += ", " + field.getString("displayName")
                        } else {
                            userData.put(fieldKey, fieldView.selectedItem.toString())
                        }
                    } else if (fieldView is RadioGroup) {
                        val selectedButton = fieldView.findViewById<RadioButton>(
                            fieldView.checkedRadioButtonId
                        )
                        if (selectedButton != null) {
                            userData.put(fieldKey, selectedButton.text.toString())
                        } else if (isRequired) {
                            missingRequired += ", " + field.getString("displayName")
                        }
                    }
                }

                // Missing names are joined as ', A, B', and substring(1) drops the first comma,
                // leaving ' A, B' for the alert; nothing is posted then.
                if (missingRequired.isNotEmpty()) {
                    AppUtils.showAlert(
                        activity, app.getString(R.string.error, "error"),
                        app.getSpString(
                            R.string.please_enter_post_parameter,
                            "please_enter_post_parameter",
                            missingRequired.substring(1)
                        )
                    )
                    return
                }
            }
        } catch (e: JSONException) {
            // A JSON error is only printed, and whatever userData holds by then is still posted.
            e.printStackTrace()
        }
        postProfile(userData.toString())
    }

    /** Sends the profile data to the server via AsyncTask. */
    private fun postProfile(userData: String?) {
        // Posts userData under the form key userData to /users/<id>/profile in the background: 200
        // returns true, 400 returns the server's body text, and anything else returns false,
        // including a caught IO or state exception, which leaves the default ERROR_CODE response.
        object : AsyncTask<Void?, Void?, String?>() {
            override fun doInBackground(vararg params: Void?): String? {
                var response = ServiceResponse("", AppUtils.ERROR_CODE)
                val data = HashMap<String?, String?>()
                data.put("userData", userData)
                try {
                    response = ApiClient.doPostRequest(
                        "/users/" + app.getUserId_2() + "/profile",
                        data
                    )
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                when (response.getStatusCode()) {
                    200 -> return "true"
                    400 -> return response.getResponse()!!
                    else -> return "false"
                }
            }

            override fun onPostExecute(result: String?) {
                // The dialog is dismissed but not reset to null, so a later task's onPreExecute
                // reuses it along with its saving message.
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                if (result == "true") {
                    try {
                        // On success the posted JSON is saved to the session, so later reads of
                        // the user data see the new values.
                        session.saveUserData(userData)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Phone-login users in India whose number changed go through verification.
                    if (isPhoneLogin && phoneChanged && session.getCountryCode() == "IN") {
                        // The number is rebuilt from the current picker code and input with spaces
                        // removed and passed to the ViewModel; its phoneVerifyNeeded result drives
                        // the navigation in observeViewModel, and the success toast is skipped on
                        // this path.
                        val fullNumber = countryCodePicker.getSelectedCountryCodeWithPlus() +
                                Regex(" ").replace(phoneEditText.text.toString().trim(), "")
                        profileViewModel.submitProfile(
                            LoginEvent.PhoneSubmit(fullNumber, "2fef22ca-d160-41fb-bed3-a2676775ef91", true, false)
                        )
                        return
                    }
                    Toast.makeText(
                        activity,
                        app.getString(R.string.profile_updated_msg, "profile_updated_msg"),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (result == "false") {
                    Toast.makeText(
                        activity,
                        app.getString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Any other result is the body of a 400 response, shown as it is.
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(app.getString(R.string.saving, "saving"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }.execute(null, null, null)
    }

    /**
     * Examples: '+91 98765' gives '+9198765', '98 7+65' gives '98765', and an empty string stays
     * empty.
     */
    fun formatPhone(phone: String): String {
        val noSpaces = phone.replace(" ", "").replace("+", "")
        // Preserve leading '+'
        return if (phone.startsWith("+")) "+" + noSpaces else noSpaces
    }

    companion object {
        /**
         * Upper limit on the decode sample size for field uploads; larger computed values are
         * lowered to this.
         */
        const val MAX_SAMPLE_SIZE: Int = 8

        /** Hides the soft keyboard for the current focused activity window. */
        fun hideKeyboard(activity: Activity?, view: View) {
            // Needs a non-null activity; the view's window token tells the input method which
            // window's keyboard to hide.
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
        }
    }

}
