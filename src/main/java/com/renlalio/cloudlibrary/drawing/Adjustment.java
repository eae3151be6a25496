/*
 * Holds a float amount together with an offset and an enabled flag. Both constructors start with
 * offset 0 and enabled true, and the getters and setters read and write each field directly, with
 * no checks.
 */
package com.renlalio.cloudlibrary.drawing;

public class Adjustment {
    float value; /** 要调整的量 */
    float offset; /** 偏移量 */
    boolean enabled; /** 若启用则为 true */
    
    public Adjustment(float value) {
        this.value = value;
        this.enabled = true;
        this.offset = 0.0f;
    }
    
    public Adjustment() {
        this.value = 0.0f;
        this.offset = 0.0f;
        this.enabled = true;
    }
    
    public boolean isEnabled() {return this.enabled;}
    public void setEnabled(boolean e) {this.enabled = e;}
    public void setValue(float v) {this.value = v;}
    public float getValue() {return this.value;}
    public float getOffset() {return this.offset;} 
    public void setOffset(float o) {this.offset = o;}
}
