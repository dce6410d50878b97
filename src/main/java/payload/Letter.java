/*
 * Pairs a header and a body string with an integer type, and can parse the body as a JSON object.
 */
package payload;

import android.text.TextUtils;

import com.google.android.gms.internal.play_billing.v0_2;

import org.json.JSONObject;

public final class Letter {
    public String header;
    public final int type;
    public String body;

    /**
     * The no-argument form fixes type at 3 and leaves header and body null.
     */
    public Letter() {
        this.type = 3;
    }

    public Letter(String header, String body, int type) {
        this.type = type;
        this.header = header;
        this.body = body;
    }

    /**
     * Only type 1 gets the header and body text; every other type falls back to Object.toString.
     */
    public final String toString() {
        switch (this.type) {
            case 1:
                return "<Letter envelop=" + this.header + " body=" + this.body + ">";
            default:
                return super.toString();
        }
    }

    public final JSONObject toJsonObject() {
        String str = this.body;
        JSONObject json = null;
        // A null or empty body returns null without trying to parse.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            v0_2.d(e);
            return json;
        }
    }
}
