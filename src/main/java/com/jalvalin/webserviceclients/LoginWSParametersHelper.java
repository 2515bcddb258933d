/*
 * Mutable holder for two int values, unCheck and countCheck, given in the constructor and
 * changeable afterwards through plain setters.
 */
package com.jalvalin.webserviceclients;

public class LoginWSParametersHelper {

	int unCheck;
	int countCheck;

	public LoginWSParametersHelper( int unCheck, int countCheck ) 
	{
		this.unCheck = unCheck;
		this.countCheck = countCheck;
	}

	public int getUnCheck() {
		return unCheck;
	}

	public int getCountCheck() {
		return countCheck;
	}

	public void setUnCheck(int unCheck) {
		this.unCheck = unCheck;
	}

	public void setCountCheck(int countCheck) {
		this.countCheck = countCheck;
	}


}
