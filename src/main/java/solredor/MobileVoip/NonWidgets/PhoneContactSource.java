package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.VoipStunt.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Maps the resource getters onto phone-data columns of the contacts provider; getPhoneContentUri returns
 * the phone content URI and the other getters return column names.
 */
public class PhoneContactSource extends NotificationResources {
    /**
     * Static and set only by getPhoneTypeLabel; openDisplayPhotoStream reads it, so display photos
     * cannot load until getPhoneTypeLabel has run at least once.
     */
    private static Context appContext;
    private Context context;

    @Override
    public Uri getPhoneContentUri() {
        return Phone.CONTENT_URI;
    }

    @Override
    public String getDisplayNameColumn() {
        return Phone.DISPLAY_NAME;
    }

    @Override
    public String getNumberColumn() {
        return Phone.NUMBER;
    }

    @Override
    public String getContactIdColumn() {
        return Phone.CONTACT_ID;
    }

    @Override
    public String getStarredColumn() {
        return Phone.STARRED;
    }

    @Override
    public String getPhoneTypeColumn() {
        return Phone.TYPE;
    }

    @Override
    public String getPhoneLabelColumn() {
        return Phone.LABEL;
    }

    @Override
    public String getPhoneTypeLabel(int phoneType, Context context) {
        // Must stay before the try, because the fallback below and openDisplayPhotoStream both
        // read this static.
        appContext = context;
        String ret;
        try {
            ret = Phone.getTypeLabel(appContext.getResources(), phoneType, "").toString();
        } catch (Throwable e) {
            // Trace.log runs under the shared CLock; the finally releases it even if logging
            // throws.
            CLock.getInstance().myLock();
            try{
                Trace.log (this, "%s",e);
            } finally {
                // make sure that the lock is always freed even if the log statement above fails
                CLock.getInstance().myUnlock();
            }
            Logger.verbose("MobileVoip", "", e);
            // Any failure from getTypeLabel, including an unknown type, yields the UNSPECIFIED
            // resource string instead of propagating.
            ret = appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }

        return ret;
    }

    @Override
    public boolean isCustomPhoneType(int phoneType) {
        boolean ret;
        // Only type 0, a custom type with its own label, returns true.
        if (phoneType == 0) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap loadContactPhoto(String contactId) {
        Bitmap photo = null;

        // A null or empty id returns null without touching the provider.
        if (contactId != null && !contactId.isEmpty()) {
            // A non-numeric id, or a call before init() set the context, throws inside this try
            // and yields null.
            try {
                long id = Long.parseLong(contactId);
                ContentResolver cr = this.context.getContentResolver();
                photo = openContactPhotoBitmap(cr, id);
            } catch (Throwable e) {
                Logger.verbose("mobilevoip", "", e);
            }
        }

        return photo;
    }

    private Bitmap openContactPhotoBitmap(ContentResolver cr, long id) {
        // Reads the contact's thumbnail photo; returns null when the contact has no photo.
        InputStream input = Contacts.openContactPhotoInputStream(cr,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        if (input == null) {

            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

    @Override
    public Bitmap loadDisplayPhoto(String contactId) {
        Bitmap cachedIcon = null;
        // Output is always 256x256 and unfiltered, so non-square photos are stretched.
        final int IMG_SIZE = 256;
        // Any failure, such as a non-numeric id or no display photo, leaves the result null.
        try {
            InputStream input = openDisplayPhotoStream(Long.valueOf(contactId));
            if (input != null) {
                cachedIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), IMG_SIZE, IMG_SIZE, false);
            }
            assert input != null;
            input.close();
        } catch (Exception e) {
            // no image / loading icon failed
        }

        return cachedIcon;
    }

    /**
     * Opens an InputStream for the contact's display photo.
     *
     * @param contactId        the contact's id
     * @return The input stream, or null if there is none
     */
    private InputStream openDisplayPhotoStream(long contactId) {
        // Display photos need API level 5 or newer; older devices get no stream.
        if (Build.VERSION.SDK_INT >= 5) {
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
            AssetFileDescriptor fd;
            try {
                if (appContext == null) {
                    return null;
                }
                fd = appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                if (fd != null) {
                    return fd.createInputStream();
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Registers an observer for contact changes
     */
    @Override
    public void registerObserver(ContentObserver observer) {
        // Descendants are included, so changes under any raw-contact sub-URI also notify the
        // observer.
        this.context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
    }
}
