-- Stand-in for the platform's extension-plug-in registry (read by kd.bos.extplugin.PluginProxy): the classes registered for an extension point id, in fseq order.
CREATE TABLE t_bos_extplugin (
    fbizpointid VARCHAR(100) NOT NULL,
    fclassname VARCHAR(255) NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
