/*
 * Carries one queued agent action, the resource and the action kind, from callers such as
 * DataCollectionDBUtil into ServerAgentUtil.triggerAgentActions.
 */
package com.adventnet.appmanager.serveragent.model;

import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

/**
 * An action queued for the agent of a resource.
 */
public class ActionDetailsPojo {
	private long resourceId;
	private ServerAgentWMSActions action;

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public ServerAgentWMSActions getAction() {
		return action;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The builder fills a single instance and build() hands back that same object, so setter
		 * calls after build() still change it.
		 */
		private final ActionDetailsPojo pojo = new ActionDetailsPojo();

		public Builder setAction(ServerAgentWMSActions action) {
			pojo.action = action;
			return this;
		}

		/**
		 * The boxed id is unboxed here, so passing null throws NullPointerException.
		 */
		public Builder setResourceId(Long resourceId) {
			pojo.resourceId = resourceId;
			return this;
		}

		public ActionDetailsPojo build() {
			return pojo;
		}
	}
}
