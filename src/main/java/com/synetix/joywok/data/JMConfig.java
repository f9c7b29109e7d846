package com.synetix.joywok.data;

/**
 * Config the server sends with login, ping and getconfig (key "JMConfig"); stored as JSON in
 * Preferences KEY.CONFIG_LOADED.
 */
public class JMConfig extends JMData {
	private static final long serialVersionUID = 1L;

	public String push;		// "mipush" | "hwpush"
	public String im_host;
	public String im_port;
	public String jac;			// janus http api
	public String jac_gateway;	// janus room allocator
	public String ice_host;
	public String ice_user;
	public String ice_credential;
	public DomainConfig domain_config;

	public static class DomainConfig implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public int invited_users;
	}
}
