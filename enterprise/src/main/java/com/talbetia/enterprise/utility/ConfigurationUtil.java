package com.talbetia.enterprise.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;

/**
 * Provides helper methods to extract workflow variables and credentials from a KNIME configuration.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
        // No instances!
    }

    /**
     * Extracts key/value pairs from the given config object starting with 'knime.var.' and transform them to the
     * corresponding workflow variable. Key/Value pairs described by the workflow properties are considered to have
     * the types given there.
     *
     * @param config A json config object containing workflow configurations.
     * @param workflowProperties A json config objects containing the description of the workflow config.
     * @return All key/value-pairs starting with 'knime.var.' transformed as workflow variable objects.
     *         Order of workflow variables in the resulting list is not guaranteed.
     * @throws InvalidSettingsException If a value cannot be converted according to its type.
     */
    public static List<WorkflowVariable> extractWorkflowVariables(final JsonObject config,
        final JsonObject workflowProperties) throws InvalidSettingsException {
        List<WorkflowVariable> result = new ArrayList<>();

        // A null config gives an empty list, not an error.
        if (config == null) {
            return result;
        }

        for (Map.Entry<String, JsonValue> singleKeyAndValue : config.entrySet()) {
            if (!singleKeyAndValue.getKey().startsWith("knime.var.")) {
                continue;
            }
            // Without a description for the key, the type stays null and is inferred from the JSON
            // value below.
            JsonObject workflowProperty =
                (workflowProperties == null || !workflowProperties.containsKey(singleKeyAndValue.getKey())) ? null
                    : workflowProperties.getJsonObject(singleKeyAndValue.getKey());
            String type = (workflowProperty == null || !workflowProperty.containsKey("type")) ? null
                : workflowProperty.getString("type");
            result.add(convertToVariable(config, singleKeyAndValue.getValue(), singleKeyAndValue.getKey(), type));
        }
        return result;
    }

    /**
     * Creates a workflow variable from the key/value-pair.
     *
     * @param config The whole configuration, used in error messages.
     * @param jsonValue The value of the variable as sent by the client.
     * @param key The key of the variable, including the 'knime.var.' prefix.
     * @param type The type of the variable according to the workflow properties, may be null.
     * @throws InvalidSettingsException If the value cannot be converted according to its type.
     * @return A newly created workflow variable with the provided information.
     */
    private static WorkflowVariable convertToVariable(final JsonObject config, final JsonValue jsonValue,
        final String key, final String type) throws InvalidSettingsException {

        // "knime.var.foo" gives "foo"; the bare prefix gives an empty name.
        String name = key.substring("knime.var.".length()); // cut-off the 'knime.var.' prefix
        // An explicit type wins over the JSON value type. Without one, strings, numbers and
        // special-value objects are inferred, but never integers: an untyped 5 becomes the double
        // 5.0.
        if ("string".equals(type) || (type == null && jsonValue.getValueType() == JsonValue.ValueType.STRING)) {
            try {
                // A non-string value with type "string" fails the cast and is reported below.
                return new WorkflowVariable(name, ((JsonString)jsonValue).getString());
            } catch (Exception e) {
                throw new InvalidSettingsException("Invalid workflow configuration: Value '" + jsonValue + "' of '" + key
                    + "' is not a valid string:\n" + config, e);
            }
        } else if ("integer".equals(type)) {
            try {
                // intValueExact rejects fractions and values outside int: 3.0 gives 3, while 3.5
                // and 3000000000 throw.
                return new WorkflowVariable(name, ((JsonNumber)jsonValue).intValueExact());
            } catch (Exception e) {
                throw new InvalidSettingsException("Invalid workflow configuration: Value '" + jsonValue + "' of '" + key
                    + "' is not a valid integer:\n" + config, e);
            }
        } else if ("number".equals(type) || (type == null
            && (jsonValue.getValueType() == JsonValue.ValueType.NUMBER || isSpecialDoubleValue(jsonValue)))) {
            try {
                // Type "number" also accepts objects such as {"NaN": true}. A cast or lookup
                // failure is reported as unparsable.
                return new WorkflowVariable(name, extractNumber(jsonValue));
            } catch (Exception e) {
                throw new InvalidSettingsException(
                    "Invalid workflow configuration: Value '" + jsonValue + "' couldn't be parsed as a number.", e);
            }
        } else {
            // Reached for any other explicit type, and for untyped booleans, nulls, arrays and
            // objects without special keys.
            throw new InvalidSettingsException(
                "Invalid workflow configuration: Unknown type for key '" + key + "': expected string, number, or integer.");
        }
    }

    /**
     * Flags are checked NaN first, then positive, then negative infinity. An object with all flags
     * false falls through to the JsonNumber cast and throws, which the caller reports.
     */
    private static double extractNumber(final JsonValue jsonValue) {
        boolean isNaN = false;
        boolean isNegInfty = false;
        boolean isPosInfty = false;
        if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
            // getBoolean throws when the flag is present but not a boolean.
            isNaN = ((JsonObject)jsonValue).containsKey("NaN") && ((JsonObject)jsonValue).getBoolean("NaN");
            isNegInfty = ((JsonObject)jsonValue).containsKey("NEGATIVE_INFINITY")
                && ((JsonObject)jsonValue).getBoolean("NEGATIVE_INFINITY");
            isPosInfty = ((JsonObject)jsonValue).containsKey("POSITIVE_INFINITY")
                && ((JsonObject)jsonValue).getBoolean("POSITIVE_INFINITY");
        }
        double value = 0.0;
        if (isNaN) {
            value = Double.NaN;
        } else if (isPosInfty) {
            value = Double.POSITIVE_INFINITY;
        } else if (isNegInfty) {
            value = Double.NEGATIVE_INFINITY;
        } else {
            value = ((JsonNumber)jsonValue).doubleValue();
        }
        return value;
    }

    /**
     * Only the presence of a key counts, not its value, so {"NaN": false} is still treated as a
     * number.
     */
    private static boolean isSpecialDoubleValue(final JsonValue jsonValue) {
        if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
            JsonObject jsonObject = (JsonObject)jsonValue;
            if (jsonObject.containsKey("NaN") || jsonObject.containsKey("NEGATIVE_INFINITY")
                || jsonObject.containsKey("POSITIVE_INFINITY")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the key/value pairs from the given config object starting with 'knime.cred.' and transform them to
     * the corresponding workflow credentials objects.
     *
     * @param config A json config object containing workflow configurations.
     * @return All key/value-pairs starting with 'knime.cred.' that have a password, transformed as workflow
     *         credentials objects. Order of credentials in the resulting list is not guaranteed.
     * @throws InvalidSettingsException If a credentials entry is not a valid object with string login and password.
     */
    public static List<WorkflowCredentials> extractWorkflowCredentials(final JsonObject config)
        throws InvalidSettingsException {
        List<WorkflowCredentials> result = new ArrayList<>();

        if (config == null) {
            return result;
        }

        for (Map.Entry<String, JsonValue> singleKeyAndValue : config.entrySet()) {
            if (!singleKeyAndValue.getKey().startsWith("knime.cred.")) {
                continue;
            }

            // Non-object entries always fail, while object entries without a password are skipped.
            if (singleKeyAndValue.getValue().getValueType() != JsonValue.ValueType.OBJECT) {
                throw new InvalidSettingsException("Invalid workflow configuration: Expected '" + singleKeyAndValue.getKey()
                    + "' to be an object but was a '" + singleKeyAndValue.getValue().getValueType() + "':\n" + config);
            }

            JsonObject credentialsJson = (JsonObject)singleKeyAndValue.getValue();

            JsonValue login = credentialsJson.get("login");
            JsonValue password = credentialsJson.get("password");

            // Entries with a missing or null password are skipped without checking the login.
            if (password != null && password.getValueType() != JsonValue.ValueType.NULL) {
                if (password.getValueType() != JsonValue.ValueType.STRING) {
                    throw new InvalidSettingsException(
                        "Invalid workflow configuration: Field 'password' of '" + singleKeyAndValue.getKey()
                            + "' is not a valid string:\n" + config);
                }
                if (login == null || login.getValueType() != JsonValue.ValueType.STRING) {
                    throw new InvalidSettingsException(
                        "Invalid workflow configuration: Field 'login' of '" + singleKeyAndValue.getKey()
                            + "' is not a valid string:\n" + config);
                }

                // "knime.cred.db" gives credentials named "db".
                result.add(new WorkflowCredentials(
                    singleKeyAndValue.getKey().substring("knime.cred.".length()),
                    ((JsonString)login).getString(), ((JsonString)password).getString()));
            }
        }
        return result;
    }

    /**
     * Checks that all submitted configurations represent an actual configuration entry.
     *
     * @param userConfiguration The configuration entries submitted by the client.
     * @param serverConfiguration The configuration options configured by the server owner.
     * @throws InvalidSettingsException If any of the keys are not configurations.
     */
    public static void checkConfiguration(final JsonObject userConfiguration, final JsonObject serverConfiguration)
        throws InvalidSettingsException {
        // Both objects must be non-null. Each user key must exist on the server. A server entry
        // that is JSON null accepts only a null user value, because && binds tighter than ||.
        for (String singleKey : userConfiguration.keySet()) {
            JsonValue serverEntry = serverConfiguration.containsKey(singleKey)
                ? serverConfiguration.get(singleKey) : null;
            if (serverEntry == null
                || serverEntry.getValueType() == JsonValue.ValueType.NULL
                    && userConfiguration.get(singleKey).getValueType() != JsonValue.ValueType.NULL) {
                throw new InvalidSettingsException("Invalid workflow configuration: Configuration '" + singleKey + "' is unknown.");
            }
        }
    }
}
