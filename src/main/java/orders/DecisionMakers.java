/*
 * Keeps the process-wide list of decision makers fetched from the server and the one currently
 * selected. requestDecisionMakers sends the "dm" request at most once until reset. It runs its
 * callback at once if the reply has already arrived, and otherwise queues it.
 * DecisionMakersHandler replaces the list from the reply's JSON and selects the entry whose code
 * equals the server's default. It then sets received and runs and clears the queued callbacks; the
 * error path does the same with an empty list. The received flag doubles as the lock, so each
 * callback is either queued before the flag flips or run directly by the caller.
 */
package orders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import command.BaseCommand;
import control.Control;
import fields.AccountFields;
import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.BaseRequest;
import messages.MessageParser;
import utils.LogUtils;

/**
 * This class holds all known decision makers and the selected one, and allows a decision maker
 * to be found by code or name.
 */
public class DecisionMakers {
    /**
     * The shared instance; all state below belongs to it.
     */
    public static final DecisionMakers INSTANCE = new DecisionMakers();
    /**
     * The sentinel that findDecisionMaker returns when nothing matches. isEmptyOrNull compares by
     * identity, so only this exact object counts as empty.
     */
    public static final DecisionMaker EMPTY = new DecisionMaker("", "");

    /**
     * Null before a reply arrives and after reset. It is set to the server default by the handler,
     * or by selectDecisionMaker.
     */
    public DecisionMaker selected;
    /**
     * Set by selectDecisionMaker and cleared by reset. The handler's default selection leaves it
     * untouched.
     */
    private boolean modified;

    public final DecisionMakersHandler responseHandler = new DecisionMakersHandler();

    /**
     * Flipped false to true by requestDecisionMakers, so that only the first caller sends the
     * request.
     */
    public final AtomicBoolean requested = new AtomicBoolean(false);
    /**
     * Also used as the monitor that orders queuing callbacks against the reply arriving.
     */
    public final AtomicBoolean received = new AtomicBoolean(false);

    public List<DecisionMaker> decisionMakerList = new ArrayList<>();

    /**
     * A copy-on-write list, so the handler can iterate it while requestDecisionMakers is still
     * adding to it from another thread.
     */
    public List<Runnable> pendingCallbacks = new CopyOnWriteArrayList<>();

    /**
     * These static accessors are how the inner DecisionMakersHandler reaches the outer instance's
     * list, callbacks, flag and selection.
     */
    public static List decisionMakersOf(DecisionMakers owner) {
        return owner.decisionMakerList;
    }

    public static List pendingCallbacksOf(DecisionMakers owner) {
        return owner.pendingCallbacks;
    }

    public static AtomicBoolean receivedFlagOf(DecisionMakers owner) {
        return owner.received;
    }

    public static void setSelected(DecisionMakers owner, DecisionMaker selected) {
        owner.selected = selected;
    }

    /**
     * Returns the live list, which the handler clears and refills; use copyDecisionMakers for a
     * stable snapshot.
     */
    public List getDecisionMakers() {
        return decisionMakerList;
    }

    public List copyDecisionMakers() {
        List list = new ArrayList();
        list.addAll(this.decisionMakerList);
        return list;
    }

    public DecisionMaker getSelected() {
        return this.selected;
    }

    /**
     * If nothing matches, the selection becomes EMPTY, and it is still marked as modified.
     */
    public void selectDecisionMaker(String accountOrName) {
        this.selected = this.findDecisionMaker(accountOrName);
        this.modified = true;
    }

    /** True once a decision maker was chosen here (not the server's default) since the last reset. */
    public boolean isModified() {
        return modified;
    }

    /**
     * Each entry is tested on code, then on name, before the loop moves on, so the first entry
     * matching either one wins. For example, with [A(code X, name Y), B(code Y)], searching for
     * "Y" returns A through its name. An empty or null name returns EMPTY.
     */
    public DecisionMaker findDecisionMaker(String name) {
        if (util.StringUtils.isNotEmpty(name)) {
            for (DecisionMaker decisionMaker : this.decisionMakerList) {
                if (util.StringUtils.equalStrings(decisionMaker.getCode(), name)) {
                    return decisionMaker;
                }

                if (util.StringUtils.equalStrings(decisionMaker.getName(), name)) {
                    return decisionMaker;
                }
            }
        }

        return EMPTY;
    }

    /**
     * Sends the request once; the callback runs now if the list is already received, otherwise after it arrives.
     */
    public void requestDecisionMakers(Runnable callback) {
        // compareAndSet lets exactly one caller send the request, even when several threads race;
        // later calls only wait for the reply.
        if (requested.compareAndSet(false, true)) {
            Control.instance().sendMessage(DecisionMakerRequest.create(), responseHandler);
        }

        // Holding the same lock the handler takes when setting received means a callback cannot be
        // queued after the queue has been drained.
        synchronized (received) {
            if (!received.get()) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
                return;
            }
        }

        // Once the list has arrived, the callback runs on the caller's thread, outside the lock.
        if (callback != null) {
            callback.run();
        }
    }

    public boolean isRequested() {
        return requested.get();
    }

    /**
     * Clearing requested and received makes the next requestDecisionMakers send a new request.
     */
    public void reset() {
        modified = false;
        requested.set(false);
        received.set(false);
        decisionMakerList.clear();
        selected = null;
    }

    public class DecisionMakersHandler extends BaseCommand {
        @Override
        public void onMessage(AccountMessage message) {
            // The old list and selection are dropped first, so each reply fully replaces the
            // previous state.
            decisionMakersOf(DecisionMakers.this).clear();
            setSelected(DecisionMakers.this, null);

            AccountMessageBody body = MessageParser.parse(message.payload());
            // The payload's first JSON_DATA value holds the whole decision-maker object.
            final String details = AccountFields.JSON_DATA.findAt(body, 0);

            try {
                if (details != null) {
                    JSONObject decisionMakerDetails = new JSONObject(details);
                    // optString yields an empty string when the key is missing. Empty codes are
                    // skipped below, so in that case nothing is selected.
                    String defaultDecisionMaker = decisionMakerDetails.optString("default_decision_maker");

                    JSONArray decisionMakers = decisionMakerDetails.optJSONArray("decision_makers");

                    DecisionMaker decisionMaker;
                    if (decisionMakers != null) {
                        for (int i = 0; i < decisionMakers.length(); i++) {
                            // getJSONObject, getString in the constructor, and the loop can throw
                            // JSONException. Entries added before the failure are kept and later
                            // ones are lost.
                            decisionMaker = new DecisionMaker(decisionMakers.getJSONObject(i));

                            decisionMakersOf(DecisionMakers.this).add(decisionMaker);

                            // An entry with an empty code can never become the default, even when
                            // the default is also empty.
                            if (util.StringUtils.isNotEmpty(decisionMaker.getCode())) {
                                if (util.StringUtils.equalStrings(decisionMaker.getCode(), defaultDecisionMaker)) {
                                    setSelected(DecisionMakers.this, decisionMaker);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.logErrorWithCause(e.getMessage(), e);
            } finally {
                // This runs in finally, so waiting callbacks fire whether parsing succeeded,
                // failed, or found no details.
                synchronized (receivedFlagOf(DecisionMakers.this)) {
                    receivedFlagOf(DecisionMakers.this).set(true);
                }

                for (Runnable runnable : (List<Runnable>) pendingCallbacksOf(DecisionMakers.this)) {
                    runnable.run();
                }

                // Cleared only after every callback has run, so each queued callback runs once per
                // reply.
                pendingCallbacksOf(DecisionMakers.this).clear();
            }
        }

        @Override
        public void onError(String errorText) {
            // An error leaves an empty list and no selection, but still releases waiting
            // callbacks, just like a reply.
            decisionMakersOf(DecisionMakers.this).clear();

            setSelected(DecisionMakers.this, null);

            synchronized (receivedFlagOf(DecisionMakers.this)) {
                receivedFlagOf(DecisionMakers.this).set(true);
            }
            for (Runnable runnable : (List<Runnable>) pendingCallbacksOf(DecisionMakers.this)) {
                runnable.run();
            }

            pendingCallbacksOf(DecisionMakers.this).clear();

            LogUtils.logError("Decision Makers error response received, error: " + errorText);
        }
    }

    /**
     * The request with type "dm" that asks the server for the decision-maker list.
     */
    public static class DecisionMakerRequest extends BaseRequest {
        public static String typeName = "dm";

        public DecisionMakerRequest() {
            super(typeName);
        }

        public static DecisionMakerRequest create() {
            DecisionMakerRequest request = new DecisionMakerRequest();
            // initialize is called here, not in the constructor, so build requests through create.
            request.initialize();

            return request;
        }
    }

    public static class DecisionMaker {
        public String code;
        public String name;

        /**
         * Both "code" and "name" are required; getString throws JSONException when either is
         * missing.
         */
        public DecisionMaker(JSONObject obj) throws JSONException {
            this(obj.getString("code"), obj.getString("name"));
        }

        public DecisionMaker(String code, String name) {
            // Null becomes an empty string, so equals and hashCode can dereference code and name
            // without checks.
            this.code = util.StringUtils.nullToEmpty(code);
            this.name = util.StringUtils.nullToEmpty(name);
        }

        /**
         * This is an identity check against EMPTY, not equals. A separately built
         * DecisionMaker("", "") is therefore not treated as empty.
         */
        public static boolean isEmptyOrNull(DecisionMaker value) {
            return value == null || value == EMPTY;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DecisionMaker that = (DecisionMaker) o;

            if (!code.equals(that.code)) return false;
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            int result = code.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }
    }
}
