package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

/**
 * Holds all of the server known properties on repository items which can be set by a user. Each property has a type
 * against which values can be validated.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum RepositoryItemProperty {

   /**
    * The number of pooled jobs. An integer.
    */
   JOB_POOL("com.talbetia.enterprise.server.jobpool.size", "0", //
      "The maximum number of idle jobs in the job pool for this workflow.", Type.INT),

   /**A comma separated list of resource requirements that the executor must supply. The property may be
    * empty/unset.*/
   EXECUTOR_REQUIREMENTS("com.talbetia.enterprise.server.executor.requirements", "",
   "A comma separated list of the executor resource requirements." , Type.STRING);

   /**
    * This enum defines type restrictions on each property. They will be checked by the
    * {@link #isValidProperty(RepositoryItemProperty, String)} method.
    */
   public enum Type {
       INT, BOOLEAN, STRING
   }

   /**
    * Returns the property matching a given name or {@link Optional#empty()} if there's no property matching the name.
    * @param name
    * @return an {@link Optional} holding the requested {@link RepositoryItemProperty} or {@link Optional#empty()}
    */
   public static Optional<RepositoryItemProperty> getPropertyForName(final String name){
       for(RepositoryItemProperty prop : values()){
           // A null name never matches and returns an empty Optional.
           if(prop.getName().equals(name)){
               return Optional.of(prop);
           }
       }
       return Optional.empty();
   }

   /**
    * Validates whether a given value is valid for a given property.
    * @param prop a {@link RepositoryItemProperty} representing the property to be checked
    * @param value the value to be checked
    * @return <code>true</code> if the value is valid.
    */
   public static boolean isValidProperty(final RepositoryItemProperty prop, final String value){
       // Throws a NullPointerException when prop is null.
       switch (prop.m_type) {
           case INT:
               return isInteger(value);
           case BOOLEAN:
               // Case does not matter, so "TRUE" and "False" are both accepted.
               if(!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)){
                   return false;
               }
               return true;
           case STRING:
               return true;
           default:
               return false;
       }
   }

    private static boolean isInteger(final String s) {
        try {
            // Values outside the int range, such as "2147483648", and values with spaces are
            // rejected.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

   private final String m_name;
   private final String m_defaultValue;
   private final String m_description;
   private final Type m_type;


   private RepositoryItemProperty(final String name, final String defaultValue,
       final String description, final Type type) {
        m_name = name;
        m_defaultValue = defaultValue;
        m_description = description;
        m_type = type;
    }

    @JsonCreator
    private static RepositoryItemProperty deserialize(@JsonProperty("name") final String name) {
        // Fails with IllegalArgumentException on names that are unknown, so JSON only maps to the
        // defined constants, matched on the exact name.
        return Arrays.stream(RepositoryItemProperty.values())
            .filter(v -> v.m_name.equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown property name " + name));
    }

    /**
       * @return the name
       */
      @JsonProperty
      public String getName() {
          return m_name;
      }

    /**
     * @return the defaultValue
     */
    @JsonProperty
    public String getDefaultValue() {
        return m_defaultValue;
    }

    /**
     * @return the description
     */
    @JsonProperty
    public String getDescription() {
        return m_description;
    }


    /**
     * @return the type
     */
    @JsonProperty
    public Type getType() {
        return m_type;
    }
}
