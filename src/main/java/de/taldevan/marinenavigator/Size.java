/*
 * Serializable holder for two integer dimensions that both start at zero.
 */
package de.taldevan.marinenavigator;

import java.io.Serializable;

public class Size implements Serializable
{
	private static final long serialVersionUID = 3128916549597339458L;
	int x=0,y=0;
}
