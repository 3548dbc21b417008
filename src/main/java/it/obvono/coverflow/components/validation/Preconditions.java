package it.obvono.coverflow.components.validation;

/**
 * Static argument checks that throw IllegalArgumentException rather than NullPointerException.
 */
public class Preconditions {

    /**
     * Check if Object is not null.
     * @param o object to check
     * @param messageIfError message to print if object is null
     */
    public static void requireNonNull(Object o, String messageIfError){
        if(o == null){
            throw new IllegalArgumentException(messageIfError);
        }
    }
}
