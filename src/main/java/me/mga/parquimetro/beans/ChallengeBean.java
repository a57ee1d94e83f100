package me.mga.parquimetro.beans;

/**
 * A challenge the user created or joined, by its local id and its server code.
 */
public class ChallengeBean {

	long id;
	String code;

	public ChallengeBean() {
		super();
	}

	public ChallengeBean(long id, String code) {
		super();
		this.id = id;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
