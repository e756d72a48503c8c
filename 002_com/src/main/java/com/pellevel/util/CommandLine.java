package com.pellevel.util;

import java.util.Hashtable;

/**
 * Parses command line arguments and allows options to be retrieved
 * by name.
 */
public abstract class CommandLine {
    /**
     * The set of options.
     */
    protected Hashtable m_options;

    /**
     * The set of non-option arguments.
     */
    protected String[] m_arguments;

    /**
     * Parses the command line.
     */
    public abstract void parseCommandLine(String[] args);

    /**
     * Gets the non-option arguments.
     *
     * @return non-option arguments
     */
    public String[] getArguments() {
        // The stored array itself is returned, not a copy, so callers share it.
        return m_arguments;
    }

    /**
     * Gets the value of the specified option.  If the option is not
     * specified, the specified default value is returned.
     *
     * @param name option name
     * @param defaultValue default value if option is not given
     * @return value of the option or the default value
     */
    public String getOption(String name, String defaultValue) {
        // While m_options is null, every lookup yields defaultValue.
        String value = m_options == null ? null : (String)m_options.get(name);
        // An option stored with an empty value returns "" rather than the default.
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

}
