/*
 * Mutable pair of integer coordinates set by the constructor.
 */
package com.renlalio.cloudlibrary.drawing;

class IntPoint
{
    int x;
    int y;

    IntPoint(int _x, int _y)
    {
        x = _x;
        y = _y;
    }
}
