/*
 * Mirrors string resource ids from the app's generated R class into static int fields, so callers
 * can write res.StringRes.ok where they would write R.string.ok. Each field gets the id of the
 * R.string entry with the same name when the class is first loaded, and a field whose name has no
 * such entry stops the build. The fields hold ids, not text: the text comes from passing an id to
 * a Context or Resources lookup such as getString, which picks the translation for the current
 * locale. Being abstract, the holder cannot be instantiated directly, and the marked blocks group
 * the ids by app area.
 */
package res;

import com.galridex.learn.reader.R;

/** The resource ids that the files read through res.StringRes, from the app's R. */
public abstract class StringRes {
    /**
     * Up to welcome_back_msg the ungrouped ids are in ASCII order of field name, where the
     * underscore sorts before every lowercase letter, so sign_up_with_email comes before signup_
     * and log_in_msg comes before login_with_email; a new id keeps that order by sorting the same
     * way.
     */
    public static int already_have_an_account = R.string.already_have_an_account;
    public static int app_name = R.string.app_name;
    public static int by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy = R.string.by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy;
    public static int continue_btn = R.string.continue_btn;
    public static int email = R.string.email;
    public static int email_verification = R.string.email_verification;
    public static int email_verified_successfully = R.string.email_verified_successfully;
    public static int enter_details = R.string.enter_details;
    public static int enter_email = R.string.enter_email;
    public static int enter_email_hint = R.string.enter_email_hint;
    public static int enter_email_id = R.string.enter_email_id;
    public static int enter_password = R.string.enter_password;
    public static int enter_phone_number = R.string.enter_phone_number;
    public static int error = R.string.error;
    public static int forgotpassword = R.string.forgotpassword;
    public static int invalid_otp = R.string.invalid_otp;
    public static int log_in_msg = R.string.log_in_msg;
    public static int login_with_email = R.string.login_with_email;
    public static int login_with_email_otp = R.string.login_with_email_otp;
    public static int login_with_facebook = R.string.login_with_facebook;
    public static int login_with_google = R.string.login_with_google;
    public static int login_with_phone_number = R.string.login_with_phone_number;
    public static int multiple_accounts_associated = R.string.multiple_accounts_associated;
    public static int next = R.string.next;
    /**
     * The trailing 2 is part of the resource name, and the field must spell it the same way
     * because it copies the R.string value of exactly that name.
     */
    public static int no_internet_connection2 = R.string.no_internet_connection2;
    public static int ok = R.string.ok;
    public static int or_continue_with = R.string.or_continue_with;
    public static int otp_sent_successfully_to = R.string.otp_sent_successfully_to;
    public static int otp_sent_to = R.string.otp_sent_to;
    public static int otp_sent_to_checkoutv2 = R.string.otp_sent_to_checkoutv2;
    public static int password = R.string.password;
    public static int phone_verified_successfully = R.string.phone_verified_successfully;
    public static int please_enter_a_valid_mobile_number = R.string.please_enter_a_valid_mobile_number;
    public static int please_enter_otp = R.string.please_enter_otp;
    public static int please_enter_your_mobile_number = R.string.please_enter_your_mobile_number;
    public static int please_enter_your_password = R.string.please_enter_your_password;
    public static int please_login_via_email = R.string.please_login_via_email;
    public static int privacypolicy = R.string.privacypolicy;
    public static int resend_code = R.string.resend_code;
    public static int resend_code_in_sec = R.string.resend_code_in_sec;
    public static int reset_password = R.string.reset_password;
    public static int reset_password_success_msg = R.string.reset_password_success_msg;
    public static int resetpasswordconfmsg = R.string.resetpasswordconfmsg;
    public static int sign_up_with_email = R.string.sign_up_with_email;
    public static int sign_up_with_email_otp = R.string.sign_up_with_email_otp;
    public static int sign_up_with_facebook = R.string.sign_up_with_facebook;
    public static int sign_up_with_google = R.string.sign_up_with_google;
    public static int sign_up_with_kakao = R.string.sign_up_with_kakao;
    public static int sign_up_with_phone_number = R.string.sign_up_with_phone_number;
    public static int signup_ = R.string.signup_;
    public static int signup_label = R.string.signup_label;
    public static int signup_login_access = R.string.signup_login_access;
    public static int skip_for_now = R.string.skip_for_now;
    /**
     * Holds the same id as uf.StringRes.somethingwentwrong, since both copy
     * R.string.somethingwentwrong, so either holder resolves to the one text.
     */
    public static int somethingwentwrong = R.string.somethingwentwrong;
    public static int suggest_email_otp_login = R.string.suggest_email_otp_login;
    public static int suggest_fb_login = R.string.suggest_fb_login;
    public static int suggest_google_login = R.string.suggest_google_login;
    public static int terms_updated_message = R.string.terms_updated_message;
    public static int termsofuse = R.string.termsofuse;
    public static int valid_email_id_alert = R.string.valid_email_id_alert;
    public static int valid_name_alert = R.string.valid_name_alert;
    public static int verify_email_label = R.string.verify_email_label;
    public static int verify_email_remark = R.string.verify_email_remark;
    public static int verify_email_remark_4_digit = R.string.verify_email_remark_4_digit;
    public static int verify_phone_label = R.string.verify_phone_label;
    public static int we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email = R.string.we_couldn_t_confirm_your_email_through_kakao_login_to_continue_please_verify_your_email;
    /**
     * welcome_back_msg ends the sorted list, and the blank line after it separates that list from
     * the first marked block.
     */
    public static int welcome_back_msg = R.string.welcome_back_msg;

    // ==== course contents ====
    public static int captions = R.string.captions;
    /**
     * Together with captions above it, this block is sorted by name within itself and is kept
     * apart from the alphabetical list before it.
     */
    public static int certificate_is_locked = R.string.certificate_is_locked;
    public static int later = R.string.later;
    public static int quality = R.string.quality;
    public static int resume_learning = R.string.resume_learning;
    // ==== end course contents ====
    public static int tag_resume = R.string.tag_resume;
    /**
     * tag_resume and tag_yes lie between the marked blocks, so they belong to none of them.
     */
    public static int tag_yes = R.string.tag_yes;
    // ==== store and purchase ====
    public static int wishlist = R.string.wishlist;
    /**
     * The store block keeps no name order, for example wishlist comes before currency_symbol, so
     * an id here is found by searching for its name rather than by its position.
     */
    public static int currency_symbol = R.string.currency_symbol;
    public static int no_data_my_wishlist = R.string.no_data_my_wishlist;
    public static int subscriptions = R.string.subscriptions;
    public static int no_data_my_subscription = R.string.no_data_my_subscription;
    public static int membership_will_be_canceled_on_next_billing_date = R.string.membership_will_be_canceled_on_next_billing_date;
    public static int subscription_will_be_canceled_on_next_billing_date = R.string.subscription_will_be_canceled_on_next_billing_date;
    public static int successfully_revoked_cancellation = R.string.successfully_revoked_cancellation;
    public static int subscription_revoked = R.string.subscription_revoked;
    public static int package_validity_expired = R.string.package_validity_expired;
    public static int course_validity_expired_title = R.string.course_validity_expired_title;
    public static int validity_expired_msg = R.string.validity_expired_msg;
    /**
     * enter_name sits in the store block, apart from the enter_ ids of the sorted list; field
     * names must still be unique across every block, because all of them share the one scope of
     * this class.
     */
    public static int enter_name = R.string.enter_name;
    public static int valid_phone_number_alert = R.string.valid_phone_number_alert;
    public static int valid_state_alert = R.string.valid_state_alert;
    // ==== end store and purchase ====
    // ==== community ====
    public static int block_user_ = R.string.block_user_;
    /**
     * The community block is again in ASCII name order, and un_block_user_ and
     * unblock_user_message differ by an underscore yet name two distinct ids, as do block_user_
     * and block_user_message.
     */
    public static int block_user_message = R.string.block_user_message;
    public static int blocked_success = R.string.blocked_success;
    public static int comment_reported_successfully = R.string.comment_reported_successfully;
    public static int got_it = R.string.got_it;
    public static int member_reported_success = R.string.member_reported_success;
    public static int post_reported_success = R.string.post_reported_success;
    public static int report_success_msg = R.string.report_success_msg;
    public static int un_block_user_ = R.string.un_block_user_;
    public static int unblock_user_message = R.string.unblock_user_message;
    public static int unblocked_success = R.string.unblocked_success;
    public static int yes_unblock_them = R.string.yes_unblock_them;
    // ==== end community ====
}
