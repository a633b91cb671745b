/*
 * Turns a layout resource id and an inflated root view into the generated binding object for one
 * of this module's eighteen layouts. A static table maps each layout resource id to a local index
 * from 1 to 18. getDataBinder switches on that index, checks the root view's tag against the
 * expected "layout/<name>_0" string, and then constructs the binding. An id that is not in the
 * table gives null, so a caller can try other mappers, such as the two returned by
 * collectDependencies. The static initializer fills the table once, before any lookup can run.
 */
package com.galridex.learn.reader;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.galridex.esaral.reader.R;

import databinding.ActivityBlockedUsersBinding;
import databinding.ActivityCreateNewAccountBinding;
import databinding.ActivityCustomFieldsBinding;
import databinding.ActivityEmailPhoneLoginBinding;
import databinding.ActivityReportBlockBinding;
import databinding.DialogMarketingConsentBinding;
import databinding.DialogMembershipBinding;
import databinding.DialogReportBlockBinding;
import databinding.ItemBlockedUserBinding;
import databinding.ItemFieldDateBinding;
import databinding.ItemFieldInputLayoutBinding;
import databinding.ItemFieldListPickerBinding;
import databinding.ItemFieldPhoneNumberBinding;
import databinding.ItemFieldRadioButtonBinding;
import databinding.ItemFieldRadioGroupBinding;
import databinding.ItemFieldUploadImageBinding;
import databinding.ItemMembershipChecklistBinding;
import databinding.LayoutProgressLightBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Keyed by layout resource id. SparseIntArray.get returns 0 for an absent key, so 0 means the id
   * is not one of this module's layouts, which is why the indices start at 1. The initial capacity
   * of 18 matches the number of entries put in the static block below.
   */
  private static final SparseIntArray layoutIdLookup = new SparseIntArray(18);

  static {
    // Each local index must equal the case label in getDataBinder that builds the binding for the
    // same layout. A new layout needs both an entry here and a matching case there, each with a
    // new unique index.
    layoutIdLookup.put(R.layout.activity_blocked_users, 1);
    layoutIdLookup.put(R.layout.activity_create_new_account, 2);
    layoutIdLookup.put(R.layout.activity_custom_fields, 3);
    layoutIdLookup.put(R.layout.activity_email_phone_login, 4);
    layoutIdLookup.put(R.layout.activity_report_block, 5);
    layoutIdLookup.put(R.layout.dialog_marketing_consent, 6);
    layoutIdLookup.put(R.layout.dialog_membership, 7);
    layoutIdLookup.put(R.layout.dialog_report_block, 8);
    layoutIdLookup.put(R.layout.item_blocked_user, 9);
    layoutIdLookup.put(R.layout.item_field_date, 10);
    layoutIdLookup.put(R.layout.item_field_input_layout, 11);
    layoutIdLookup.put(R.layout.item_field_list_picker, 12);
    layoutIdLookup.put(R.layout.item_field_phone_number, 13);
    layoutIdLookup.put(R.layout.item_field_radio_button, 14);
    layoutIdLookup.put(R.layout.item_field_radio_group, 15);
    layoutIdLookup.put(R.layout.item_field_upload_image, 16);
    layoutIdLookup.put(R.layout.item_membership_checklist, 17);
    layoutIdLookup.put(R.layout.layout_progress_light, 18);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two mappers added: the base adapters mapper from the data binding
    // library and the mapper of the com.community package. This mapper does not build bindings for
    // their layouts itself.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.community.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.item_field_date maps to 10, so case 10 runs. An id that was never put
    // in the static block gives 0, skips the whole switch and reaches return null.
    int localizedLayoutId = layoutIdLookup.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag tells which layout variant the view came from. For a layout id known
      // here, a null tag throws instead of returning null, so a view without a tag counts as an
      // error, not as a miss.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case 1: {
          // Only the "_0" variant tag is accepted. Any other tag for this layout id, including the
          // tag of a different layout, throws IllegalArgumentException naming the layout and the
          // tag received. Every case below follows the same pattern.
          if ("layout/activity_blocked_users_0".equals(tag)) {
            return new ActivityBlockedUsersBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_blocked_users is invalid. Received: " + tag);
        }
        case 2: {
          if ("layout/activity_create_new_account_0".equals(tag)) {
            return new ActivityCreateNewAccountBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_create_new_account is invalid. Received: " + tag);
        }
        case 3: {
          if ("layout/activity_custom_fields_0".equals(tag)) {
            return new ActivityCustomFieldsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_fields is invalid. Received: " + tag);
        }
        case 4: {
          if ("layout/activity_email_phone_login_0".equals(tag)) {
            return new ActivityEmailPhoneLoginBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_email_phone_login is invalid. Received: " + tag);
        }
        case 5: {
          if ("layout/activity_report_block_0".equals(tag)) {
            return new ActivityReportBlockBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_report_block is invalid. Received: " + tag);
        }
        case 6: {
          if ("layout/dialog_marketing_consent_0".equals(tag)) {
            return new DialogMarketingConsentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_marketing_consent is invalid. Received: " + tag);
        }
        case 7: {
          if ("layout/dialog_membership_0".equals(tag)) {
            return new DialogMembershipBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_membership is invalid. Received: " + tag);
        }
        case 8: {
          if ("layout/dialog_report_block_0".equals(tag)) {
            return new DialogReportBlockBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_report_block is invalid. Received: " + tag);
        }
        case 9: {
          if ("layout/item_blocked_user_0".equals(tag)) {
            return new ItemBlockedUserBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_blocked_user is invalid. Received: " + tag);
        }
        case 10: {
          if ("layout/item_field_date_0".equals(tag)) {
            return new ItemFieldDateBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_date is invalid. Received: " + tag);
        }
        case 11: {
          if ("layout/item_field_input_layout_0".equals(tag)) {
            return new ItemFieldInputLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_input_layout is invalid. Received: " + tag);
        }
        case 12: {
          if ("layout/item_field_list_picker_0".equals(tag)) {
            return new ItemFieldListPickerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_list_picker is invalid. Received: " + tag);
        }
        case 13: {
          if ("layout/item_field_phone_number_0".equals(tag)) {
            return new ItemFieldPhoneNumberBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_phone_number is invalid. Received: " + tag);
        }
        case 14: {
          if ("layout/item_field_radio_button_0".equals(tag)) {
            return new ItemFieldRadioButtonBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_radio_button is invalid. Received: " + tag);
        }
        case 15: {
          if ("layout/item_field_radio_group_0".equals(tag)) {
            return new ItemFieldRadioGroupBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_radio_group is invalid. Received: " + tag);
        }
        case 16: {
          if ("layout/item_field_upload_image_0".equals(tag)) {
            return new ItemFieldUploadImageBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_field_upload_image is invalid. Received: " + tag);
        }
        case 17: {
          if ("layout/item_membership_checklist_0".equals(tag)) {
            return new ItemMembershipChecklistBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_membership_checklist is invalid. Received: " + tag);
        }
        case 18: {
          if ("layout/layout_progress_light_0".equals(tag)) {
            return new LayoutProgressLightBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_progress_light is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is absent from layoutIdLookup, since every case from 1 to 18
    // either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array returns null before the lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdLookup.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. For a known layout id, a null tag throws, while a
      // non-null tag falls through to return null, because no case here builds a binding from
      // several root views.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
