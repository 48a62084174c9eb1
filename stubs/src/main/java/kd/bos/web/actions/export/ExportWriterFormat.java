package kd.bos.web.actions.export;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ExportWriterFormat {
}
