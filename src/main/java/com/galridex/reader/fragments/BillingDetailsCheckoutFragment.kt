/*
 * Drives the billing-details step of checkout inside OrderDetailsActivity. onViewCreated reads
 * login status, country code, currency, stored order data and the recurring-plan flag from
 * SessionUtility, then uses them to choose which name, email, phone and state fields to show,
 * prefill and lock. Every shown field has a text watcher that calls updateSubmitButtonState, which
 * turns the activity's submit button on or off. validateFields returns whether the form passes and
 * shows an alert when it does not. submitBillingDetails copies the form into the activity and two
 * JSON objects, then either saves the order and posts the profile in a background task or reports
 * success straight away. onViewCreated must run before any other method, because it sets
 * mSessionUtility and the state they read.
 */
package com.galridex.reader.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import utils.ProgressHelper
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.StringValidator
import org.json.JSONObject
import res.ArrayRes
import res.LayoutIds
import res.StringRes
import databinding.FragmentBillingDetailsCheckoutV2Binding
import com.galridex.reader.network.ApiClient
import com.galridex.reader.network.ServiceResponse

/**
 * Assumes its host is OrderDetailsActivity: many methods cast the activity to that type, and the
 * cast throws if the host is anything else.
 */
class BillingDetailsCheckoutFragment : Fragment() {

    /**
     * Log tag used by UpdateProfileTask when it logs the profile response.
     */
    private val tag = "BillingDetailsFragment"
    private var isLoggedIn = false
    /**
     * Set in onCreate from the "isLiveSession" argument that newInstance stores.
     */
    private var isLiveSession = false
    lateinit var binding: FragmentBillingDetailsCheckoutV2Binding
    /**
     * Builds up the fields sent to the server; UpdateProfileTask serializes it as the "userData"
     * post parameter. Calling collectBillingDetails again overwrites the same keys, so filling it
     * twice gives the same content.
     */
    private val checkoutData = JSONObject()
    /**
     * Stays null unless the session held order data when the view was created; the null-safe puts
     * in collectBillingDetails then do nothing.
     */
    private var orderData: JSONObject? = null
    /**
     * When this is "INR", setupStateField shows the state picker even for guests.
     */
    private var currency: String? = null

    /**
     * Inserted at index 1 of the displayed state list; findStateIndex returns 1 for it, so it
     * passes the state check.
     */
    private val outsideIndiaState = "Outside India"

    /**
     * True only when the session value "recurSubscriptionPlan2" equals "true", ignoring case. A
     * guest on such a plan gets no state field, and the submitted state is forced to
     * outsideIndiaState.
     */
    private var recurringPlan = false

    private lateinit var mSessionUtility: SessionUtility

    companion object Factory {
        /**
         * Assigned to view visibility wherever this class hides a field or the activity's progress
         * bar.
         */
        private const val gone = 8

        /**
         * Puts the flag in the arguments Bundle so it is restored from there in onCreate, not
         * passed through a constructor.
         */
        fun newInstance(isLiveSession: Boolean): BillingDetailsCheckoutFragment {
            val fragment = BillingDetailsCheckoutFragment()
            val args = Bundle().apply {
                putBoolean("isLiveSession", isLiveSession)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments isLiveSession stays false.
        arguments?.let {
            isLiveSession = it.getBoolean("isLiveSession", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false, so the fragment manager adds the returned root view itself.
        // binding must be set here before onViewCreated or any watcher uses it.
        binding = FragmentBillingDetailsCheckoutV2Binding.inflate( // was DataBindingUtil.inflate with the layout id; its generated mapper is not in the build
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as OrderDetailsActivity).activityBinding.progressBar.visibility = gone

        mSessionUtility = SessionUtility.getInstance(requireActivity())

        isLoggedIn = mSessionUtility.isLoggedIn()

        currency = mSessionUtility.currency

        // JSONObject throws JSONException if the stored order data is not valid JSON.
        if (mSessionUtility.hasOrderData()) {
            val orderDataStr = mSessionUtility.orderData
            orderData = JSONObject(orderDataStr)
        }

        val recurringPlanStr =
            mSessionUtility.getSubscriptionValue("recurSubscriptionPlan2")
        recurringPlan = recurringPlanStr.equals("true", ignoreCase = true)

        // Field layout by case. A logged-in user in "IN" gets name, phone and state, with email
        // hidden. Any other logged-in user gets name and email set up, but the name, phone and
        // state layouts are hidden. Guests get all four fields.
        if (isLoggedIn) {
            setupCountryPicker()

            if (mSessionUtility.getCountryCode() == "IN") {
                setupNameField()
                setupPhoneField()
                setupStateField()

                binding.emailLayout.visibility = gone
                binding.edtEmail.visibility = gone
            } else {
                setupNameField()
                setupEmailField()

                // Hide the remaining views for outside India
                binding.nameLayout.visibility = gone
                binding.phoneLayout.visibility = gone
                binding.edtPhoneNumber.visibility = gone
                binding.stateLayout.visibility = gone
            }
        } else {
            setupNameField()
            setupEmailField()
            setupStateField()
            setupPhoneField()
        }

        if (isLoggedIn) {
            // Only logged-in users get this watcher; setupPhoneField adds its own watcher only for
            // guests. For "IN" it cuts the text to 10 characters. Example: typing an 11th digit
            // into "9876543210" gives "98765432101", which is reset to "9876543210" with the
            // cursor at 10. That setText fires this watcher again, and the 10-character text is
            // left as is. A leading "+" kept by normalizePhone counts toward the 10.
            binding.edtPhoneNumber.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if(mSessionUtility.getCountryCode() == "IN") {

                        val digits = normalizePhone(s.toString())

                        // Hard limit to 10 digits
                        if (digits.length > 10) {
                            binding.edtPhoneNumber.setText(digits.substring(0, 10))
                            binding.edtPhoneNumber.setSelection(10)
                        }

                        val buttonEnable = (binding.edtName.text != null && binding.edtName.text.length != 0) && digits.length == 10 && (binding.stateActv.text != null && binding.stateActv.text.length != 0)
                        // Recomputes validity from the views rather than from the local values
                        // above.
                        updateSubmitButtonState()
                    }
                }
            })
        }

        // Runs once after setup so that prefilled, locked fields can enable the button before the
        // user types.
        updateSubmitButtonState()
    }

    /**
     * Shows the session's country in the picker and stops the user from changing it.
     */
    private fun setupCountryPicker() {
        binding.countryCodePicker.setCountryForNameCode(mSessionUtility.getCountryCode())
        binding.countryCodePicker.isClickable = false
    }

    /**
     * Checks the email on afterTextChanged. Only guests with a non-empty session email get it
     * prefilled and locked.
     */
    private fun setupEmailField() {
        binding.edtEmail.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButtonState()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.edtEmail.hint = AnalyticsTracker.analytics.localize(StringRes.enter_email, "enter_email")

        if(!isLoggedIn) {
            val email = mSessionUtility.getUserEmail()
            if (!email.isNullOrEmpty()) {
                binding.edtEmail.setText(email)
                binding.edtEmail.isEnabled = false
            }
        }
    }

    /**
     * Prefills the name from the session key "fname" and locks it whenever that value is
     * non-empty, for guests and logged-in users alike.
     */
    private fun setupNameField() {
        binding.edtName.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButtonState()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.edtName.hint = AnalyticsTracker.analytics.localize(StringRes.enter_name, "enter_name")

        val name = mSessionUtility.getUserInfoByStringKey("fname")
        if (!name.isNullOrEmpty()) {
            binding.edtName.setText(name)
            binding.edtName.isEnabled = false
        }
    }

    /**
     * Registering the phone field with the picker lets the picker pair its selected country code
     * with the typed carrier number, which collectBillingDetails later joins as code plus number.
     */
    private fun setupPhoneField() {

        binding.countryCodePicker.registerCarrierNumberEditText(binding.edtPhoneNumber)

        // Guests get a default country from AppUtils. Logged-in users keep the country set by
        // setupCountryPicker.
        if(!isLoggedIn) {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(
                AppUtils.getDefaultCountryCode(
                    requireActivity(), null
                )
            )
        }

        if(!isLoggedIn) {
            binding.edtPhoneNumber.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    updateSubmitButtonState()
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
        }

        // Prefills the stored phone without its country prefix and locks both the field and the
        // picker. Example: stored "+919876543210" with code "+91" shows "9876543210". The hint is
        // set only on this prefilled path.
        val phoneNum = mSessionUtility.getUserInfoByStringKey("phone")
        val code = binding.countryCodePicker.selectedCountryCodeWithPlus
        if (phoneNum.isNotEmpty()) {
            var phoneNumber = phoneNum
            if (phoneNumber.startsWith(code)) {
                phoneNumber = phoneNumber.replace(code, "")
            }

            binding.edtPhoneNumber.setHint(AnalyticsTracker.analytics .localize(StringRes.enter_phone_number, "enter_phone_number"))
            binding.edtPhoneNumber.setText(phoneNumber)
            binding.edtPhoneNumber.isEnabled = false
            binding.countryCodePicker.setEnabled(false)
        }
    }

    /**
     * Compares against the raw state_list array, without the inserted outsideIndiaState, ignoring
     * case. It returns 1 for outsideIndiaState and 0 both when nothing matches and when the match
     * is the array's first entry. validateFields treats 0 as no valid state, so the first entry,
     * which setupStateField shows by default, counts as unselected.
     */
    private fun findStateIndex(targetState: String?): Int {
        val stateArray = resources.getStringArray(ArrayRes.state_list)

        if (targetState == outsideIndiaState) {
            return 1
        }

        var i = 0
        val arraySize = stateArray.size
        while (i < arraySize) {
            if (stateArray[i].equals(targetState, ignoreCase = true)) {
                return i
            }
            i++
        }

        return 0
    }

    /**
     * Order of cases: guests on a recurring plan get no state field. Otherwise INR currency, or a
     * logged-in user in "IN", gets the picker. Everyone else has it hidden. Both picker branches
     * do the same setup.
     */
    private fun setupStateField() {
        if (recurringPlan && !isLoggedIn) {
            binding.stateLayout.visibility = gone
            return
        }

        if (currency == "INR") {
            binding.stateLayout.visibility = View.VISIBLE

            val states: MutableList<String> = ArrayList()
            states.addAll(resources.getStringArray(ArrayRes.state_list))
            // Inserting at 1 keeps the list's first entry at index 0 as the default shown value.
            states.add(1, outsideIndiaState)

            val adapter = ArrayAdapter<String>(
                requireActivity(),
                LayoutIds.item_field_list_item,
                states.toTypedArray<String>()
            )
            binding.stateActv?.setAdapter(adapter)

            binding.stateActv.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    updateSubmitButtonState()
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

            // The false filter argument sets the default text without filtering or opening the
            // dropdown. The watcher above still fires and updates the button.
            binding.stateActv.setText(states[0], false)

            // A non-empty gstState in the stored order data overrides the default and locks the
            // picker.
            if (orderData != null && orderData!!.has("gstState")) {
                val gstState = orderData!!.getString("gstState")
                if (!gstState.isNullOrEmpty()) {
                    binding.stateActv.setText(orderData!!.getString("gstState"))
                    binding.stateActv.isEnabled = false
                }
            }
        } else if(isLoggedIn && mSessionUtility.getCountryCode() == "IN"){
            binding.stateLayout.visibility = View.VISIBLE

            val states: MutableList<String> = ArrayList()
            states.addAll(resources.getStringArray(ArrayRes.state_list))
            states.add(1, outsideIndiaState)

            val adapter = ArrayAdapter<String>(
                requireActivity(),
                LayoutIds.item_field_list_item,
                states.toTypedArray<String>()
            )

            binding.stateActv?.setAdapter(adapter)

            binding.stateActv.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    updateSubmitButtonState()
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

            // Same default and gstState override as in the INR branch.
            binding.stateActv.setText(states[0], false)

            if (orderData != null && orderData!!.has("gstState")) {
                val gstState = orderData!!.getString("gstState")
                if (!gstState.isNullOrEmpty()) {
                    binding.stateActv.setText(orderData!!.getString("gstState"))
                    binding.stateActv.isEnabled = false
                }
            }
        }else {
            binding.stateLayout.visibility = gone
        }
    }

    /**
     * Gathers the form into orderData, checkoutData and the host activity. The phone is the picker
     * code plus the typed text, for example "+91" + "9876543210" = "+919876543210". The state is
     * outsideIndiaState for recurring plans and otherwise the picker text.
     */
    private fun collectBillingDetails() {
        val fullPhoneNumber = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text
        (requireActivity() as OrderDetailsActivity).setPhoneNumber(fullPhoneNumber)

        orderData?.put("phone", fullPhoneNumber)
        checkoutData.put("phone", fullPhoneNumber)

        orderData?.put("fname", binding.edtName.text.toString())
        checkoutData.put("fname", binding.edtName.text.toString())

        (requireActivity() as OrderDetailsActivity).setFirstName(binding.edtName.text.toString())
        (requireActivity() as OrderDetailsActivity).setEmail(binding.edtEmail.text.toString())
        (requireActivity() as OrderDetailsActivity).setState(
            if (recurringPlan)
                outsideIndiaState
            else
                binding.stateActv.text.toString()
        )

        // A logged-in user outside "IN" has the state replaced with outsideIndiaState after the
        // call above.
        if (isLoggedIn) {
            if(mSessionUtility.getCountryCode() != "IN") {
                (requireActivity() as OrderDetailsActivity).setState(outsideIndiaState)
            }
        }

        // Copies the activity's GST state into both JSON objects only when it is non-null and
        // non-empty.
        if ((requireActivity() as OrderDetailsActivity).getGstState() != null && (requireActivity() as OrderDetailsActivity).getGstState()!!.isNotEmpty()
        ) {
            checkoutData.put("gstState", (requireActivity() as OrderDetailsActivity).getGstState())
            orderData?.put("gstState", (requireActivity() as OrderDetailsActivity).getGstState())
        }

        checkoutData.put("checkout", true)
    }

    /**
     * With stored order data, it saves the updated JSON and lets UpdateProfileTask call
     * onBillingSaved after a 200 response. Without it, onBillingSaved is called at once and
     * nothing is posted.
     */
    fun submitBillingDetails() {
        collectBillingDetails()

        if (mSessionUtility.hasOrderData()) {
            mSessionUtility.saveOrderData(orderData.toString())
            UpdateProfileTask().execute()
        } else {
            (requireActivity() as OrderDetailsActivity).onBillingSaved()
        }
    }

    /**
     * Rules for the submit button. A logged-in user in "IN" needs a name, a normalized phone
     * exactly 10 characters long that passes StringValidator, and a state. Any other logged-in
     * user needs a name and an email. A guest needs a name and a phone, plus a state when the
     * state field is visible.
     */
    fun updateSubmitButtonState() {
        if (isLoggedIn) {
            // INDIA LOGIC
            if (mSessionUtility.getCountryCode() == "IN") {
                val phone = normalizePhone(binding.edtPhoneNumber.text.toString())

                val isValidPhone = phone.isNotEmpty()
                        && phone.length == 10
                        && StringValidator.isValidPhoneNumber(phone)

                val stateValid = binding.stateActv.text.toString().isNotEmpty()

                val isValid =
                    binding.edtName.text.toString().isNotEmpty()
                            && isValidPhone
                            && stateValid

                (activity as OrderDetailsActivity).setSubmitEnabled(isValid)

            } else {
                // OUTSIDE INDIA
                val hasName = binding.edtName.text.toString().isNotEmpty()
                val hasEmail = binding.edtEmail.text.toString().isNotEmpty()

                val isValid = hasName && hasEmail

                (activity as OrderDetailsActivity).setSubmitEnabled(isValid)
            }
        } else {
            // When the state field is hidden, this branch only enables the button and otherwise
            // leaves its current state unchanged.
            if(binding.stateLayout.visibility != View.VISIBLE) {
                val buttonEnable =
                    ((binding.edtName.text != null && binding.edtName.text.isNotEmpty()) && (binding.edtPhoneNumber.text != null && binding.edtPhoneNumber.text!!.isNotEmpty()))
                if (buttonEnable) {
                    (activity as OrderDetailsActivity).setSubmitEnabled(true)
                }
            }else{
                val buttonEnable = ((binding.edtName.text != null && binding.edtName.text.isNotEmpty())
                        && (binding.edtPhoneNumber.text != null && binding.edtPhoneNumber.text!!.isNotEmpty())
                        && (binding.stateActv.text != null && binding.stateActv.text.isNotEmpty()))
                (activity as OrderDetailsActivity).setSubmitEnabled(buttonEnable)
            }
        }
    }

    /**
     * Removes only spaces and plus signs, then restores a leading "+" if the input had one.
     * Example: "+91 98765 43210" gives "+919876543210", and "98765 43210" gives "9876543210".
     * Other characters such as dashes stay.
     */
    fun normalizePhone(input: String): String {
        val digitsOnly = input.replace(" ", "").replace("+", "")
        return if (input.startsWith("+")) {
            "+$digitsOnly"
        } else {
            digitsOnly
        }
    }

    /**
     * Returns false after showing one localized alert for the first failed rule, and true when all
     * checks pass.
     */
    fun validateFields(): Boolean {
        // An invalid email fails here only for logged-in users outside "IN"; everyone else goes on
        // to the checks below.
        if (!StringValidator.isValidEmail(binding.edtEmail.text.toString())) {
            if (isLoggedIn) {
                if (mSessionUtility.getCountryCode() != "IN") {
                    AppUtils.showAlert(
                        requireActivity(),
                        AnalyticsTracker.analytics.localize(StringRes.error, "error"),
                        AnalyticsTracker.analytics .localize(StringRes.valid_email_id_alert, "valid_email_id_alert")
                    )
                    return false
                }
            }
        }
        if (AppUtils.isEmptyString(binding.edtEmail.text.toString()) || isLoggedIn) {
            // The trim lambda strips spaces and control characters, so a phone of only whitespace
            // counts as empty.
            if (binding.edtPhoneNumber.text.toString().trim { it <= ' ' }.isNotEmpty() || isLoggedIn
            ) {
                if(isLoggedIn) {
                    if(mSessionUtility.getCountryCode() == "IN") {
                        if (binding.edtPhoneNumber.text.toString().trim { it <= ' ' }.isEmpty()) {
                            AppUtils.showAlert(
                                requireActivity(),
                                AnalyticsTracker.analytics .localize(StringRes.error, "error"),
                                AnalyticsTracker.analytics.localize(StringRes.valid_phone_number_alert, "valid_phone_number_alert")
                            )
                            return false
                        }
                    }
                }
                // A visible state field must hold a value that findStateIndex does not map to 0.
                if (binding.stateLayout.visibility == View.VISIBLE) {
                    if (binding.stateActv.text.toString().isEmpty() ||
                        findStateIndex(binding.stateActv.text.toString()) == 0) {
                        AppUtils.showAlert(
                            requireActivity(),
                            AnalyticsTracker.analytics .localize(StringRes.error, "error"),
                            AnalyticsTracker.analytics.localize(StringRes.valid_state_alert,"valid_state_alert")
                        )
                        return false
                    }
                }
                return true
            } else {
                AppUtils.showAlert(
                    requireActivity(),
                    AnalyticsTracker.analytics .localize(StringRes.error, "error"),
                    AnalyticsTracker.analytics.localize(StringRes.valid_phone_number_alert,"valid_phone_number_alert")
                )
                return false
            }
        } else {
            AppUtils.showAlert(
                requireActivity(),
                AnalyticsTracker.analytics.localize(StringRes.error, "error"),
                AnalyticsTracker.analytics.localize(StringRes.valid_email_id_alert, "valid_email_id_alert")
            )
            return false
        }
    }

    /**
     * Inner class, so it reads and writes the fragment's checkoutData and binding, and reaches the
     * host through activity.
     */
    inner class UpdateProfileTask : AsyncTask<Void, Void, String>() {

        /**
         * If the request throws, this initial value is kept and decides the result.
         */
        private var response: ServiceResponse? = ServiceResponse("", AppUtils.defaultValue)

        override fun doInBackground(vararg params: Void?): String {
            try {
                val postParams = HashMap<String, String>()
                // Fills checkoutData again before serializing it, which gives the same keys that
                // submitBillingDetails already set.
                collectBillingDetails()

                val checkoutDataStr = checkoutData.toString()
                postParams["userData"] = checkoutDataStr

                // Posts the serialized checkoutData as "userData" to the profile path of the
                // tracker's current user id.
                response = ApiClient.doPostRequest("/users/${AnalyticsTracker.analytics.userId()}/profile", postParams)
                Log.d(tag, "UpdateUserProfile: ${response?.statusCode} : ${response?.response}")

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only a 200 status gives "true".
            return if (response!!.statusCode == 200) "true" else "false"
        }

        /**
         * Runs after doInBackground. It hides the progress indicator, and calls onBillingSaved
         * only on "true"; on "false" nothing else happens.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            ProgressHelper.hide()

            if (result == "true") {
                (activity as OrderDetailsActivity).onBillingSaved()
            }
        }
    }
}
