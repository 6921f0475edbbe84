// Stand-in for the platform's Context: a user session on the in-memory Store (user, role, locale,
// tenant, custom data, transaction state).
package matrix.db;

import java.util.LinkedList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

public class Context implements AutoCloseable {

	public enum TransactionType {
		TRANSACTION_TYPE_READ, TRANSACTION_TYPE_UPDATE
	}

	/** The session's language, as the platform's session gives it. */
	public class Session {
		public String getLanguage() {
			return getLocale().getLanguage();
		}
	}

	private String user;
	private String role = "";
	private String tenant;
	private Locale locale = Locale.US;
	private final Map<String, String> customData = new HashMap<>();
	private TransactionType transaction;
	private final Deque<String> pushedUsers = new LinkedList<>(); // a session without user can be pushed too

	public Context(String host) {
	}

	public Context(String user, String role) {
		this.user = user;
		this.role = role;
		this.tenant = Store.get().root.optString("tenant", null);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String password) {
	}

	/** Connects the session: the user must be a person of the store, or "@@" and the store's tenant (its own login). */
	public void connect() throws MatrixException {
		if (Store.get().admin("person", user) == null && !("@@" + Store.get().root.optString("tenant")).equals(user)) {
			throw Store.error(1500069, "user '" + user + "' does not exist");
		}
		tenant = Store.get().root.optString("tenant", null);
	}

	public String getRole() {
		return role;
	}

	public String getTenant() {
		return tenant;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Session getSession() {
		return new Session();
	}

	public String getCustomData(String key) {
		return customData.get(key);
	}

	public void setCustomData(String key, String value) throws MatrixException {
		customData.put(key, value);
	}

	public void start(boolean update) throws MatrixException {
		transaction = update ? TransactionType.TRANSACTION_TYPE_UPDATE : TransactionType.TRANSACTION_TYPE_READ;
	}

	public void commit() throws MatrixException {
		transaction = null;
	}

	public void abort() throws MatrixException {
		// Only clears the transaction flag; Store changes are not undone, unlike the platform's
		// abort, which rolls them back.
		transaction = null;
	}

	public boolean isTransactionActive() {
		return transaction != null;
	}

	public TransactionType getTransactionInfo() {
		return transaction;
	}

	/** A new session of the same user, role and locale. */
	public Context getFrameContext(String name) throws MatrixException {
		Context c = new Context(user, role);
		c.locale = locale;
		c.tenant = tenant;
		return c;
	}

	public void shutdown() throws MatrixException {
		transaction = null;
	}

	@Override
	public void close() {
		transaction = null;
	}

	/** Runs as another user until popUser (ContextUtil.pushContext/popContext). */
	public void pushUser(String other) {
		pushedUsers.push(user);
		user = other;
	}

	public void popUser() throws MatrixException {
		if (pushedUsers.isEmpty()) {
			throw Store.error(1500070, "no context pushed");
		}
		user = pushedUsers.pop();
	}
}
