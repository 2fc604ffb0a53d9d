/*
 * A public mutable holder of four boxed fields, each starting null rather than zero.
 */
package com.velrevio.quickresume.entity;

public class Z_PRIMARYKEY  {

    public Integer Z_ENT;
    public Long Z_MAX;
    public String Z_NAME;
    public Integer Z_SUPER;

}
