package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

/**
 * Lets repository items of kinds this client does not know be read as {@link UnkownRepositoryItem} instead of
 * failing the whole listing.
 */
public class MasonDeserializerProblemHandler extends DeserializationProblemHandler {

    /**
     * A repository item of a kind this client does not know; its type is <code>null</code>.
     */
    public static class UnkownRepositoryItem extends RepositoryItem {

        /**
         * Creates an item of unknown kind (used by the mapper).
         */
        public UnkownRepositoryItem() {
            // The null type marks the item as one of an unknown kind.
            super(null);
        }
    }

    @Override
    public JavaType handleUnknownTypeId(final DeserializationContext ctxt, final JavaType baseType,
        final String subTypeId, final TypeIdResolver idResolver, final String failureMsg) {
        // Applies only where the expected type is a supertype of UnkownRepositoryItem, such as
        // RepositoryItem. For other types, null leaves the usual failure.
        if (baseType.getRawClass().isAssignableFrom(UnkownRepositoryItem.class)) {
            return ctxt.constructType(UnkownRepositoryItem.class);
        }
        return null;
    }

    /**
     * An unknown RepositoryItem.Type name becomes null so the item can still be read. Other types
     * keep failing through NOT_HANDLED.
     */
    @Override
    public Object handleWeirdStringValue(final DeserializationContext ctxt, final Class<?> targetType,
        final String valueToConvert, final String failureMsg) {
        // the type name of an unknown item kind
        return targetType == RepositoryItem.Type.class ? null : NOT_HANDLED;
    }
}
