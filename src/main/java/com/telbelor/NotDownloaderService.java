package com.telbelor;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the licensing key, salt and alarm receiver class that the inherited expansion
 * downloader service asks for through the overrides below.
 */
public class NotDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // You should also modify this salt
    public static final byte[] SALT = new byte[]{
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The receiver is named by class name, so renaming or moving that class keeps this value
        // in step.
        return NotAlarmReceiver.class.getName();
    }
}
