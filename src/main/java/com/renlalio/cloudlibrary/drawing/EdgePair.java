/*
 * Groups a start wall, an end wall and an outline, each initially null.
 */
package com.renlalio.cloudlibrary.drawing;

class EdgePair
{
	Wall startEdge = null;
	Wall endEdge = null;
	Outline frame = null;
}
