/*
 * Abstract subclass of BaseColumnModel that declares no members of its own.
 */
package cylerel.activity.portfolio;

import model.BaseColumnModel;

public abstract class ObreDexBase extends BaseColumnModel {
}
