/*
 * Only a container for RolesEnum; it declares no fields or methods of its own.
 */
package pl.renrovel.jatrax_kt_mobile.model.account;

/**
 * Account roles as the chat recipient list uses them.
 */
public final class Roles {

    /**
     * ALL marks the pseudo recipient "all speditors" that heads the recipient list.
     */
    public enum RolesEnum {
        ALL
    }
}
