/*
 * Records the outcome of applying one configuration edit, named by a query string, as a tree of
 * changes whose result is either set directly or derived from its children. The factories and
 * setters store a result; when none is stored, getResult folds the children's results and falls
 * back to a result that setValues inferred from the before, edited and resulting values. Until
 * markAsDone runs on the tree, getResult0 returns only the stored result; afterwards it returns
 * the derived one. toString and getDetails use getResult0 to render the tree with any per-server
 * failure messages.
 */
package jeus.util.server.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.xml.binding.util.JeusBindingInterface;

public class ConfigurationChange implements Serializable {

	private static final long serialVersionUID = 3192431941158626600L;

	public enum RESULT {
		EMPTY, FAILED, ACTIVATED, PENDING, PARTIALLY_ACTIVATED;

		public boolean isActivated() {
			return this == ACTIVATED;
		}

		public boolean isPartiallyActivated() {
			return this == PARTIALLY_ACTIVATED;
		}

		public boolean isPending() {
			return this == PENDING;
		}
	}

	public enum ACTION {
		ADD, REMOVE, MODIFY, UNKONW,
	}

	private Object previousValue = null;

	private Object editedValue = null;

	private Object resultValue = null;

	private String query;

	private RESULT result = null;

	/**
	 * Fallback result inferred by setValues; getResult uses it only when no child supplies a
	 * result.
	 */
	private RESULT _result = null;

	/**
	 * Created lazily; getChildChanges creates it on first call, so callers of that getter never
	 * see null.
	 */
	List<ConfigurationChange> childChanges = null;

	private Exception failedException = null;

	private String serverTag;

	private String standardQuery;

	private String postfix;

	private ACTION action = ACTION.MODIFY;

	private boolean hasPending;

	private String listenerInfos;

	private String pendingCause;

	/**
	 * Maps a server name to the error it reported; getFailedServerMessage prints a null error as
	 * "No information available."
	 */
	private Map<String, Throwable> failedServers = new HashMap<>();

	private String failedMessage;

	private boolean isDone = false;

	public ConfigurationChange(String query) {
		this.query = query;
	}

	public ConfigurationChange(String query, ACTION action) {
		this.query = query;
		this.action = action;
	}

	/**
	 * The query is standardQuery and postfix joined by '#', so "a.b" and "x" give "a.b#x".
	 */
	public ConfigurationChange(String query, String postfix, boolean post) {
		this.standardQuery = query;
		this.postfix = postfix;
		this.query = this.standardQuery + "#" + postfix;
	}

	/**
	 * Joins the parent and child query with a dot, so "servers" and "port" give "servers.port";
	 * standardQuery stays null.
	 */
	public ConfigurationChange(String parentQuery, String query) {
		this.query = parentQuery + "." + query;
	}

	public ConfigurationChange(String parentQuery, String query, String postfix) {
		this.standardQuery = parentQuery + "." + query;
		this.postfix = postfix;
		this.query = this.standardQuery + "#" + postfix;
	}

	/**
	 * Each factory builds a change for the query with its result already fixed, so getResult
	 * returns it without looking at children.
	 */
	public static ConfigurationChange getEmptyRootConfigurationChange(String query) {
		ConfigurationChange change = new ConfigurationChange(query);
		change.result = RESULT.EMPTY;
		return change;
	}

	public static ConfigurationChange getFailedRootConfigurationChange(String query, Exception e) {
		ConfigurationChange change = new ConfigurationChange(query);
		change.result = RESULT.FAILED;
		change.failedException = e;
		return change;
	}

	public static ConfigurationChange getPendingConfigurationChange(String query) {
		ConfigurationChange change = new ConfigurationChange(query);
		change.result = RESULT.PENDING;
		return change;
	}

	public static ConfigurationChange getActivatedConfigurationChange(String query) {
		ConfigurationChange change = new ConfigurationChange(query);
		change.result = RESULT.ACTIVATED;
		return change;
	}

	public void addChildChange(ConfigurationChange achange) {
		if (childChanges == null) {
			childChanges = new ArrayList<ConfigurationChange>();
		}

		childChanges.add(achange);
	}

	public void removeChildChange(ConfigurationChange childChange) {
		if (childChanges != null) {
			childChanges.remove(childChange);
		}
	}

	public List<ConfigurationChange> getChildChanges() {
		if (childChanges == null) {
			childChanges = new ArrayList<ConfigurationChange>();
		}

		return childChanges;
	}

	/**
	 * Returns the first child whose query matches exactly, or null; the lookup also creates the
	 * empty child list if none exists.
	 */
	public ConfigurationChange getChildChange(String query) {
		for (ConfigurationChange childChange : getChildChanges()) {
			if (childChange.getQuery().equals(query)) {
				return childChange;
			}
		}
		return null;
	}

	/**
	 * if child changes exist, the result will depend on the children
	 */
	public void resetResult() {
		// Clears the stored result so the next getResult derives it again from the children or the
		// inferred fallback.
		result = null;
	}

	public void setFailed() {
		this.result = RESULT.FAILED;
	}

	public void setActivated() {
		this.result = RESULT.ACTIVATED;

	}

	public void setActivated(Object before, Object after, Object result) {
		this.result = RESULT.ACTIVATED;
		setValues(before, after, result);
	}

	public void setPending() {
		this.result = RESULT.PENDING;
	}

	public void setPending(Object before, Object after, Object result) {
		this.result = RESULT.PENDING;
		setValues(before, after, result);
	}

	/**
	 * A stored result wins; otherwise the children are folded in order. For example, [ACTIVATED,
	 * ACTIVATED] gives ACTIVATED, and [ACTIVATED, PENDING] gives PARTIALLY_ACTIVATED and stops the
	 * scan.
	 */
	public RESULT getResult() {
		if (result == null) {
			RESULT tempResult = null;

			// Only ACTIVATED, PENDING, PARTIALLY_ACTIVATED and EMPTY child results change
			// tempResult; any other value leaves it as it was.
			for (ConfigurationChange oneChange : getChildChanges()) {

				RESULT childResult = oneChange.getResult();
				if (childResult == null) {
					// children without a result are skipped
				} else if (childResult.equals(RESULT.ACTIVATED)) {
					if (tempResult == null || tempResult.equals(RESULT.ACTIVATED) || tempResult.equals(RESULT.EMPTY)) {
						tempResult = RESULT.ACTIVATED;
					} else if (tempResult.equals(RESULT.PENDING) || tempResult.equals(RESULT.PARTIALLY_ACTIVATED)) {
						tempResult = RESULT.PARTIALLY_ACTIVATED;
						break;
					}
				} else if (childResult.equals(RESULT.PENDING)) {
					if (tempResult == null || tempResult.equals(RESULT.PENDING) || tempResult.equals(RESULT.EMPTY)) {
						tempResult = RESULT.PENDING;
					} else if (tempResult.equals(RESULT.ACTIVATED)
							|| tempResult.equals(RESULT.PARTIALLY_ACTIVATED)) {
						tempResult = RESULT.PARTIALLY_ACTIVATED;
						break;
					}
				} else if (childResult.equals(RESULT.PARTIALLY_ACTIVATED)) {
					// One partially activated child makes the whole parent partially activated, so
					// the rest need not be checked.
					tempResult = RESULT.PARTIALLY_ACTIVATED;
					break;
				} else if (childResult.equals(RESULT.EMPTY)) {
					// An EMPTY child becomes the result only if no earlier child set one, and the
					// scan goes on, so children [EMPTY, ACTIVATED] give ACTIVATED.
					if (tempResult == null) {
						tempResult = RESULT.EMPTY;
					}
				}

			}

			// With no usable child result, such as a leaf, the value inferred by setValues is
			// used, and it may itself be null.
			if (tempResult == null) {
				tempResult = _result;
			}

			// The derived value is cached, so children added or changed later are ignored until
			// resetResult clears it.
			result = tempResult;

		}

		// Prints a diagnostic only when no result could be found for a change that was flagged as
		// having applied changes.
		if (result == null) {
			// to be safe
			if (hasAppliedChanges) {
				System.out.println("something is wrong : " + this.query + " (p :" + previousValue + ", e: "
						+ editedValue + ", r : " + resultValue + ")");
			}
		}
		return result;
	}

	public String getQuery() {
		return query;
	}

	public String getStandardQuery() {
		return standardQuery;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setValues(Object before, Object after, Object result) {
		// Inference runs only when no result is stored and all three values are present. With
		// before=1 and after=2, a result of 1 gives PENDING, 2 gives ACTIVATED and 3 gives
		// PARTIALLY_ACTIVATED. setActivated and setPending store their result first, so they skip
		// this.
		if (this.result == null && before != null && after != null && result != null) {
			if (before.equals(result)) {
				_result = RESULT.PENDING;
			} else if (after.equals(result)) {
				_result = RESULT.ACTIVATED;
			} else {
				_result = RESULT.PARTIALLY_ACTIVATED;
			}
		}

		if (before != null) {
			// Binding objects are kept as their toString text rather than as the object; a null
			// argument leaves the earlier value in place.
			if (before instanceof JeusBindingInterface) {
				previousValue = before.toString();
			} else {
				previousValue = before;
			}
		}

		if (after != null) {
			if (after instanceof JeusBindingInterface) {
				editedValue = after.toString();
			} else {
				editedValue = after;
			}
		}

		if (result != null) {
			if (result instanceof JeusBindingInterface) {
				resultValue = result.toString();
			} else {
				resultValue = result;
			}
		}
	}

	/**
	 * Copies the source's values and derived result; the child list is the source's own list
	 * object, so both changes then share it, and _result is not copied.
	 */
	public void setValues(ConfigurationChange source) {
		previousValue = source.getPreviousValue();
		editedValue = source.getEditedValue();
		resultValue = source.getResultValue();
		result = source.getResult();
		childChanges = source.getChildChanges();
	}

	public void setAddAction() {
		action = ACTION.ADD;
	}

	public void setRemoveAction() {
		action = ACTION.REMOVE;
	}

	public Object getResultValue() {
		return resultValue;
	}

	private Object getPreviousValue() {
		return previousValue;
	}

	private Object getEditedValue() {
		return editedValue;
	}

	public ACTION getAction() {
		return action;
	}

	public String toString() {
		// Uses getResult0, so before markAsDone a change with no stored result prints null.
		StringBuilder builder = new StringBuilder(getQuery() + " : " + getResult0() + "\n");
		for (ConfigurationChange child : getChildChanges()) {
			builder.append(child.toString());
		}
		builder.append(getFailedServerMessage());
		return builder.toString();
	}

	public String getFailedServerMessage() {
		StringBuilder builder = new StringBuilder();
		if (!failedServers.isEmpty()) {
			builder.append(this.failedMessage + "\n");
			for (Map.Entry<String, Throwable> entry : failedServers.entrySet()) {
				builder.append("  " + entry.getKey() + " : ");
				if (entry.getValue() != null)
					builder.append(entry.getValue().getMessage());
				else
					builder.append("No information available.");
				builder.append("\n");
			}
			// Drops the newline that follows the last server entry.
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	public String getDetails() {
		String query = getQuery();
		// Names the root "domain": an empty query becomes "domain" and ".servers" becomes
		// "domain.servers".
		assert (query != null);
		if (query.isEmpty())
			query = "domain";
		else if (query.startsWith(".")) {
			query = "domain" + query;
		}

		RESULT result = getResult0();
		StringBuilder builder = new StringBuilder(getFailedServerMessage());
		if (builder.length() > 0)
			builder.append("\n");
		builder.append(query + " : " + result);
		// A failed change ends its section with the cause messages and does not list its children.
		if (result == RESULT.FAILED) {
			builder.append(getFailedReason());
			return builder.toString();
		}

		List<ConfigurationChange> childs = getChildChanges();
		// The server tag is shown only on leaf changes.
		if (childs.size() == 0 && getServerTag() != null) {
			builder.append(" - " + getServerTag());
		}

		builder.append(" \n");

		if (result == RESULT.PENDING) {
			if (pendingCause != null && !pendingCause.isEmpty()) {
				builder.append("  cause of pending: ").append(pendingCause).append(" \n");
			}
		}

		// A leaf with recorded values prints them; otherwise each child's details are appended in
		// turn, recursing down the tree.
		if (childs.size() == 0 && hasValue()) {
			// display values
			builder.append("  previous value : ").append(previousValue);
			builder.append(", edited value : ").append(editedValue);
			builder.append(", result value : ").append(resultValue).append(" \n");
		} else {
			// display children
			for (ConfigurationChange child : getChildChanges()) {
				builder.append(child.getDetails());
			}
		}
		return builder.toString();
	}

	public String getFailedReason() {
		if (failedException == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		// Only the chain of causes is shown, not the exception's own message. count++ > 1 is false
		// for the first two causes, so the third cause and those after it get the "Cause By"
		// prefix.
		Throwable cause = failedException.getCause();
		int count = 0;
		while (cause != null) {
			String message = cause.getMessage();
			if (count++ > 1) {
				builder.append("\n  Cause By" + message);
			} else {
				builder.append("\n" + message);
			}
			cause = cause.getCause();
		}
		return builder.toString();
	}

	private boolean hasValue() {
		return previousValue != null || editedValue != null || resultValue != null;
	}

	public String getServerTag() {
		return serverTag;
	}

	public void setServerTag(String serverTag) {
		this.serverTag = serverTag;
	}

	public void setHasPending(boolean hasPending) {
		this.hasPending = hasPending;
	}

	public boolean getHasPending() {
		return hasPending;
	}

	public void setListenerInfos(String listenerInfos) {
		this.listenerInfos = listenerInfos;
	}

	public String getListenerInfos() {
		return listenerInfos;
	}

	public String getPendingCause() {
		return pendingCause;
	}

	public void setPendingCause(String pendingCause) {
		this.pendingCause = pendingCause;
	}

	public Map<String, Throwable> getFailedServers() {
		return failedServers;
	}

	public void setFailedServers(Map<String, Throwable> failedServers) {
		this.failedServers = failedServers;
	}

	public Exception getFailedException() {
		return failedException;
	}

	public void setFailedException(Exception failedException) {
		this.failedException = failedException;
	}

	public String getFailedMessage() {
		return failedMessage;
	}

	public void setFailedMessage(String failedMessage) {
		this.failedMessage = failedMessage;
	}

	public RESULT getRawResult() {
		return result;
	}

	/**
	 * Before markAsDone only the stored result is reported; after it, the result may be derived
	 * from children.
	 */
	public RESULT getResult0() {
		if (isDone) {
			return getResult();
		} else {
			return getRawResult();
		}
	}

	/**
	 * Marks the whole subtree depth-first, so getResult0 derives results at every level.
	 */
	public void markAsDone() {
		if (childChanges != null) {
			for (ConfigurationChange childChange : childChanges) {
				childChange.markAsDone();
			}
		}
		isDone = true;
	}

	private boolean hasAppliedChanges = false;

	public boolean isHasAppliedChanges() {
		return hasAppliedChanges;
	}

	public void setHasAppliedChanges(boolean hasAppliedChanges) {
		this.hasAppliedChanges = hasAppliedChanges;
	}
}
