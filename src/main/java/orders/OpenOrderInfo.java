/*
 * Holds an open order's account, id, version, legs and tags, built either directly from a legs
 * string or decoded from an AccountMessage. The message constructor splits the separator-joined
 * legs, tags, optional tags and extra fields into lists. It takes the first tag as the order key
 * for OrderLegs and registers the legs with LegsRegistry. write puts account, order id and version
 * onto an OrderSubmitMessage, plus the legs, tag and reference from the details whenever they are
 * non-empty.
 */
package orders;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

import control.LegsRegistry;
import fields.AccountFields;
import messages.AccountMessage;
import util.StringUtils;
import utils.TokenList;

public class OpenOrderInfo {
    /**
     * The separator used to split and tokenize the joined string fields.
     */
    public static final String listSeparator = FixUtils.SEPARATOR;

    public final Long orderId;
    public final String account;
    public final OrderLegs details;

    /**
     * Set only by the message constructor; it stays false for orders built directly.
     */
    public boolean transmit;

    /**
     * Filled only by the message constructor. Orders built directly keep these lists empty.
     */
    public final List legsList = new ArrayList();

    public final List tags = new ArrayList();
    public final List optionalTags = new ArrayList();
    public final List extraFields = new ArrayList();
    public final String orderRef;

    public int version;

    /**
     * Builds an order without a message: no reference, no transmit flag, and empty lists.
     */
    public OpenOrderInfo(String account, Long orderId, String legs, int version) {
        this.account = account;
        this.orderId = orderId;
        this.details = new OrderLegs(legs);
        this.version = version;
        this.orderRef = null;
    }


    public OpenOrderInfo(AccountMessage message) {
        this.account = AccountFields.ACCOUNT.readString(message.fields());
        this.orderId = AccountFields.ORDER_ID.readLong(message.fields());
        this.transmit = AccountFields.TRANSMIT.readBoolean(message.fields());

        final String legs = AccountFields.LEGS.readString(message.fields());
        legsList.addAll(StringUtils.split(legs, listSeparator));

        final String tagStr = AccountFields.TAGS.readString(message.fields());
        tags.addAll(StringUtils.split(tagStr, FixUtils.SEPARATOR));

        final String optionalTagStr = AccountFields.OPTIONAL_TAGS.readString(message.fields());
        // Optional tags are split only when the field is present, and extra fields only when
        // non-empty. Otherwise those lists stay empty.
        if (optionalTagStr != null) {
            optionalTags.addAll(StringUtils.split(optionalTagStr, FixUtils.SEPARATOR));
        }

        final String extras = AccountFields.EXTRA_FIELDS.readString(message.fields());
        if (!util.StringUtils.isEmpty(extras)) {
            extraFields.addAll(StringUtils.split(extras, FixUtils.SEPARATOR));
        }

        this.orderRef = AccountFields.ORDER_REF.readString(message.fields());

        // The first tag serves as the order key; with no tags the key is null.
        String orderKey = tags.isEmpty() ? null : (String) tags.get(0);

        this.details = new OrderLegs(legs, orderKey, this.orderRef);
        // Registration comes last, after legsList has been filled from the message.
        LegsRegistry.register(legsList);
    }

    /**
     * Each of legs, tag and reference is written only when non-empty, so absent values add no
     * field.
     */
    public static void writeOptionalStrings(OrderSubmitMessage message, OrderLegs details) {
        String s = details.getLegs();
        if (util.StringUtils.isNotEmpty(s)) {
            message.add(AccountFields.LEGS.of(s));
        }

        s = details.getTag();
        if (util.StringUtils.isNotEmpty(s)) {
            message.add(AccountFields.TAGS.of(s));
        }

        s = details.getReference();
        if (util.StringUtils.isNotEmpty(s)) {
            message.add(AccountFields.ORDER_REF.of(s));
        }
    }

    /**
     * setActive sets bit 0x02 and transmit sets bit 0x01. For example, both true gives 3, transmit
     * only gives 1, and neither gives 0.
     */
    public static int combineFlags(boolean setActive, boolean transmit) {
        int flags = 0;

        if (setActive) {
            flags = flags | 0x02;
        }

        if (transmit) {
            flags = flags | 0x01;
        }

        return flags;
    }

    public boolean isTransmit() {
        return transmit;
    }

    /**
     * Tokens come from the details' legs string split on the list separator, not from legsList.
     */
    public TokenList getLegs() {
        final OrderLegs details = this.details;
        return StringUtils.tokenize(details.getLegs(), listSeparator);
    }

    /**
     * A null, empty or whitespace-only reference counts as absent.
     */
    public boolean hasOrderRef() {
        return StringUtils.isNotBlank(orderRef);
    }

    public List getOptionalTags() {
        return optionalTags;
    }

    public List getLegsList() {
        return legsList;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getAccount() {
        return account;
    }

    public List getTags() {
        return tags;
    }

    public void write(OrderSubmitMessage message) {
        message.add(AccountFields.ACCOUNT.of(account));
        // orderId may be null for orders built directly, hence ofNullable.
        message.add(AccountFields.ORDER_ID.ofNullable(orderId));

        message.add(AccountFields.VERSION.of(version));

        if (details != null) {
            writeOptionalStrings(message, details);
        }
    }

    public List getExtraFields() {
        return extraFields;
    }
}
