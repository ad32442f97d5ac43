package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.editor.SubscriptionHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * This implementation of @{@link IReplacementFixer} adds device subscriptions
 * for the parameters collected during substitution tasks, leaving the
 * replacement element itself unchanged.
 */
public class SubscriptionTaskReplacementFixer implements IReplacementFixer {
	/**
	 * Stored by reference, not copied, so caller changes made before fixReplacement runs decide
	 * which subscriptions are added.
	 */
	HashMap<String, ArrayList<String>> deviceAndParamsToAdd;

	/**
	 * @param deviceAndParamsToAdd device IDs mapped to the parameters whose
	 *                             subscriptions should be added
	 */
	public SubscriptionTaskReplacementFixer(HashMap<String, ArrayList<String>> deviceAndParamsToAdd) {
		this.deviceAndParamsToAdd = deviceAndParamsToAdd;
	}

	@Override
	public String getFixerID() {
		return null; // this replacement fixer has no ID
	}

	@Override
	public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
		// if the deviceAndParamsToAdd is not null or empty, the next graph rebuild
		// is marked to be complete before the subscriptions are added.
		IStyledElementContext ctx = editor.getAcceptor().getContext();
		// Built per call from the acceptor's current context.
		SubscriptionHelper subscriptionHelper = new SubscriptionHelper(ctx);
		if (deviceAndParamsToAdd != null && !deviceAndParamsToAdd.isEmpty()) {
			editor.getAcceptor().makeNextRebuildComplete();
		}
		// Runs even when the map is null or empty, so the helper sees such input as is; only the
		// complete-rebuild flag depends on the check above.
		subscriptionHelper.addDeviceSubscriptionsForAddedParameters(deviceAndParamsToAdd);
		return replacement;
	}

}
