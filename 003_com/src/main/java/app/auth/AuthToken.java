/*
 * Wraps one token string and bases equality, hashing and the string form on that value alone, so
 * two instances holding the same token behave as the same key in maps and sets.
 */
package app.auth;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;

/**
 * Holder class for a token.
 */
@KeepForSdk
public class AuthToken {

    private String token;

    @KeepForSdk
    public AuthToken(String token) {
        this.token = token;
    }

    /**
     * @return The token string
     */
    @KeepForSdk
    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false. A subclass instance with
        // the same token also compares equal.
        if (obj instanceof AuthToken) {
            AuthToken other = (AuthToken) obj;
            return Objects.equal(this.token, other.token);
        }

        return false;

    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }

}
