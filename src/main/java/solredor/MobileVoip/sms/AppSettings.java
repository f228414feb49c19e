/*
 * Defines SettingKey, a fixed set of 39 keys, each tied to an int code and to an Android string
 * resource. Codes run from 0 to 38 in declaration order, so each code equals the constant's
 * ordinal. fromCode turns a stored code back into a constant. getValueResId first resolves the
 * key's own code through fromCode and then picks the matching R.string.permission_ entry. Both
 * switches must therefore list every constant for the resource lookup to succeed.
 */
package solredor.MobileVoip.sms;

import solredor.VoipStunt.R;

import java.security.InvalidParameterException;

/**
 * Has no methods of its own; its only member is the SettingKey enum, so it serves as the enclosing
 * namespace for it.
 */
public interface AppSettings
{
    /**
     * Each constant keeps its code in a private field with no getter. Outside this enum a code can
     * only be turned into a constant through fromCode, not read back, though ordinal() gives the
     * same number here because codes follow declaration order.
     */
    public enum SettingKey
    {
        /**
         * Codes are consecutive from 0. A new constant needs the next free code, 39, and matching
         * cases in both fromCode and getValueResId, or getValueResId throws for it.
         */
        sign_up(0),
        forgot_password(1),
        diagnose(2),
        feedback(3),
        caller_id(4),
        local_access(5),
        facebook(6),
        twitter(7),
        invite_friend(8),
        buy_credit(9),
        location(10),
        contact_enrichment(11),
        rotating_animation(12),
        inapp_billing(13),
        google_analytics(14),
        call_back(15),
        sms(16),
        show_balance(17),
        show_combined_contacts(18),
        detailedcontactview(19),
        sort_history(20),
        show_historyTypes(21),
        show_historyAvatars(22),
        show_SmallContactAvatars(23),
        blocked_till_signed_in(24),
        show_LargeContactAvatars(25),
        show_Banner(26),
        always_show_searchfield(27),
        show_quickactionbar(28),
        show_logoutinlist(29),
        show_buycredistsinlist(30),
        show_customdialog(31),
        change_titlebar_titletext(32),
        display_custom_testscreen(33),
        show_volumecontrol(34),
        show_mobile_top_up(35),
        forgot_username(36),
        share(37),
        /**
         * Last constant; 38 is the highest code fromCode accepts.
         */
        proximity(38);


        /**
         * Set once by the constructor and read only by getValueResId, which hands it to fromCode.
         */
        private final int code;

        private SettingKey(int code) {
            this.code = code;
        }

        /**
         * Maps an int back to its constant with one case per code, e.g. fromCode(16) returns sms
         * and fromCode(0) returns sign_up. Any value outside 0 to 38, such as -1 or 39, matches no
         * case and falls through to the throw below.
         */
        public static SettingKey fromCode(int code)
        {
            switch (code)
            {
                case 0:  return SettingKey.sign_up;
                case 1:  return SettingKey.forgot_password;
                case 2:  return SettingKey.diagnose;
                case 3:  return SettingKey.feedback;
                case 4:  return SettingKey.caller_id;
                case 5:  return SettingKey.local_access;
                case 6:  return SettingKey.facebook;
                case 7:  return SettingKey.twitter;
                case 8:  return SettingKey.invite_friend;
                case 9:  return SettingKey.buy_credit;
                case 10: return SettingKey.location;
                case 11: return SettingKey.contact_enrichment;
                case 12: return SettingKey.rotating_animation;
                case 13: return SettingKey.inapp_billing;
                case 14: return SettingKey.google_analytics;
                case 15: return SettingKey.call_back;
                case 16: return SettingKey.sms;
                case 17: return SettingKey.show_balance;
                case 18: return SettingKey.show_combined_contacts;
                case 19: return SettingKey.detailedcontactview;
                case 20: return SettingKey.sort_history;
                case 21: return SettingKey.show_historyTypes;
                case 22: return SettingKey.show_historyAvatars;
                case 23: return SettingKey.show_SmallContactAvatars;
                case 24: return SettingKey.blocked_till_signed_in;
                case 25: return SettingKey.show_LargeContactAvatars;
                case 26: return SettingKey.show_Banner;
                case 27: return SettingKey.always_show_searchfield;
                case 28: return SettingKey.show_quickactionbar;
                case 29: return SettingKey.show_logoutinlist;
                case 30: return SettingKey.show_buycredistsinlist;
                case 31: return SettingKey.show_customdialog;
                case 32: return SettingKey.change_titlebar_titletext;
                case 33: return SettingKey.display_custom_testscreen;
                case 34: return SettingKey.show_volumecontrol;
                case 35: return SettingKey.show_mobile_top_up;
                case 36: return SettingKey.forgot_username;
                case 37: return SettingKey.share;
                case 38: return SettingKey.proximity;
            }

            // Reached for every unmatched code. InvalidParameterException extends
            // IllegalArgumentException, so it is unchecked and callers are not forced to catch it.
            throw new InvalidParameterException();
        }

        /**
         * Returns the Android string resource id paired with this key, whose name is permission_
         * followed by the constant name, e.g. sms gives R.string.permission_sms. The result is an
         * int id from the generated R class, not the text itself.
         */
        public int getValueResId() {
            // Switches on fromCode(code) rather than on this. For each listed constant
            // fromCode(code) returns that same constant, so the right case is chosen. A constant
            // whose code had no case in fromCode would throw here before any resource is picked.
            switch (SettingKey.fromCode(code)) {
                case sign_up:
                    return R.string.permission_sign_up;
                case forgot_password:
                    return R.string.permission_forgot_password;
                case diagnose:
                    return R.string.permission_diagnose;
                case feedback:
                    return R.string.permission_feedback;
                case caller_id:
                    return R.string.permission_caller_id;
                case local_access:
                    return R.string.permission_local_access;
                case facebook:
                    return R.string.permission_facebook;
                case twitter:
                    return R.string.permission_twitter;
                case invite_friend:
                    return R.string.permission_invite_friend;
                case buy_credit:
                    return R.string.permission_buy_credit;
                case location:
                    return R.string.permission_location;
                case contact_enrichment:
                    return R.string.permission_contact_enrichment;
                case rotating_animation:
                    return R.string.permission_rotating_animation;
                case inapp_billing:
                    return R.string.permission_inapp_billing;
                case google_analytics:
                    return R.string.permission_google_analytics;
                case call_back:
                    return R.string.permission_call_back;
                case sms:
                    return R.string.permission_sms;
                case show_balance:
                    return R.string.permission_show_balance;
                case show_combined_contacts:
                    return R.string.permission_show_combined_contacts;
                case detailedcontactview:
                    return R.string.permission_detailedcontactview;
                case sort_history:
                    return R.string.permission_sort_history;
                case show_historyTypes:
                    return R.string.permission_show_historyTypes;
                case show_historyAvatars:
                    return R.string.permission_show_historyAvatars;
                case show_SmallContactAvatars:
                    return R.string.permission_show_SmallContactAvatars;
                case blocked_till_signed_in:
                    return R.string.permission_blocked_till_signed_in;
                case show_LargeContactAvatars:
                    return R.string.permission_show_LargeContactAvatars;
                case show_Banner:
                    return R.string.permission_show_Banner;
                case always_show_searchfield:
                    return R.string.permission_always_show_searchfield;
                case show_quickactionbar:
                    return R.string.permission_show_quickactionbar;
                case show_logoutinlist:
                    return R.string.permission_show_logoutinlist;
                case show_buycredistsinlist:
                    return R.string.permission_show_buycredistsinlist;
                case show_customdialog:
                    return R.string.permission_show_customdialog;
                case change_titlebar_titletext:
                    return R.string.permission_change_titlebar_titletext;
                case display_custom_testscreen:
                    return R.string.permission_display_custom_testscreen;
                case show_volumecontrol:
                    return R.string.permission_show_volumecontrol;
                case show_mobile_top_up:
                    return R.string.permission_show_mobile_top_up;
                case forgot_username:
                    return R.string.permission_forgot_username;
                case share:
                    return R.string.permission_share;
                case proximity:
                    return R.string.permission_proximity;
                // Every constant has a case above, so this throw is met only if a constant is
                // added without a resource case.
                default:
                    throw new InvalidParameterException();
            }
        }
    }
}
