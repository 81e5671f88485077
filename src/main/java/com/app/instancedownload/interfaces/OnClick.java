/*
 * Callback interface that receives a click's position, action type and value.
 */
package com.app.instancedownload.interfaces;

/**
 * What Method.onClick hands on to; type names the action, id carries its value.
 */
public interface OnClick {
    void onClick(int position, String type, String id);
}
