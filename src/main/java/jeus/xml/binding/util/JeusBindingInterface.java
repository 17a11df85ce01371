package jeus.xml.binding.util;

/**
 * Marks a configuration binding object; callers hand such objects in, and ConfigurationChange
 * keeps them as their string form.
 */
public interface JeusBindingInterface {
}
