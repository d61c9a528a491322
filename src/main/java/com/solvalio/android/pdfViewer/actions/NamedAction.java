package com.solvalio.android.pdfViewer.actions;

/** Named: one of the viewer's own commands, e.g. NextPage, PrevPage, FirstPage, LastPage. */
public class NamedAction extends Action {
	private final String actionName;

	public NamedAction(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String getActionType() {
		return "Named";
	}

	public String getActionName() {
		return actionName;
	}
}
