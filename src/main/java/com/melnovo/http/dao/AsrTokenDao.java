/*
 * Wraps one token record: the outer object holds a single TokenDao reference, and the token
 * carries an id, a user id and a long expiry time, all set and read without checks.
 */
package com.melnovo.http.dao;

public class AsrTokenDao {

    private TokenDao Token;

    public TokenDao getToken() {
        return Token;
    }

    public void setToken(TokenDao token) {
        Token = token;
    }

    /**
     * Non-static inner class, so every TokenDao instance is bound to an enclosing AsrTokenDao and
     * cannot be built with a plain new outside one.
     */
    public class TokenDao {
        public long getExpireTime() {
            return ExpireTime;
        }

        public String getId() {
            return Id;
        }

        public String getUserId() {
            return UserId;
        }

        public void setExpireTime(long expireTime) {
            ExpireTime = expireTime;
        }

        public void setId(String id) {
            Id = id;
        }

        public void setUserId(String userId) {
            UserId = userId;
        }

        private long ExpireTime;
        private String Id;
        private String UserId;
    }
}
