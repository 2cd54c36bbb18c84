package com.pelvinex.cbp.sdk.database;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.model.TokenEnvelope;

import java.util.ArrayList;

/**
 * The SettingsDao interface provides the contract for settings access.
 */
public interface SettingsDao {

    /**
     * The method inserts a {@link TokenEnvelope} object containing
     * settings to the settings table.
     *
     * @param envelope {@link TokenEnvelope} object.
     * @return long holding result.
     */
    long insertSettings(TokenEnvelope envelope);

    /**
     * The method returns an ArrayList of {@link TokenEnvelope} objects.
     *
     * @param tokenKey {@link TokenKey} object.
     * @return ArrayList of {@link TokenEnvelope} objects.
     */
    ArrayList<TokenEnvelope> findSettingsByTokenKey(final TokenKey tokenKey);

    /**
     * The method returns a  {@link TokenEnvelope} object.
     *
     * @param tokenKey {@link TokenKey} object.
     * @param name     name
     * @return {@link TokenEnvelope} object.
     */
    TokenEnvelope findSettingByTokenKeyAndName(TokenKey tokenKey, String name);

}
