/*
 * Example run of the deployment plugin against the stub servers: does Gradle's part with
 * ProjectBuilder, applying the plugin to the sample project, and runs its tasks.
 */
package stubs

import java.nio.file.Files

class RunDeploymentPlugin {
    static void main(String[] args) {
        def site = new AtlassianSiteStub(DeploymentSample.USER, DeploymentSample.TOKEN).start()
        def backend = new BackendStub(DeploymentSample.USER, DeploymentSample.TOKEN, site.url).start()
        try {
            run(site, backend)
        } finally {
            backend.stop()
            site.stop()
        }
    }

    private static void run(AtlassianSiteStub site, BackendStub backend) {
        def dir = DeploymentSample.write(Files.createTempDirectory('deployment-sample').toFile())
        def project = DeploymentSample.project(dir, site.url, backend.host)
        def names = project.tasks.names.findAll { it.startsWith('deploy-') }.sort()
        println "Deployment tasks: ${names}"
        ['fetchBehavioursTypeDefinitions', 'deploy-all'].each {
            println "> Task :${it}"
            DeploymentSample.run(project, it)
        }
        println "Backend: ${backend.collections.collectEntries { k, v -> [k, v.values()*.name] }}"
        println "Listeners: ${backend.listeners*.description}, variables: ${backend.variables*.name}"
        println "Script Manager files: ${backend.files.values()*.path}"
        println "Workflow 'Demo Workflow' post functions: ${site.workflows['Demo Workflow'].transitions*.actions}"
    }
}
