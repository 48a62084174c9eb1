package kd.sdk.annotation;


/** Stand-in for the platform type of this name: only the members this module calls. */
public @interface SdkDeprecated {
}
