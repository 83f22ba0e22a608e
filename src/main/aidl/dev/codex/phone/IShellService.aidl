package dev.codex.phone;

interface IShellService {
    String execute(String operation, String arguments) = 1;
    // The id by which a host that runs this binder in its own process asks it to end.
    void destroy() = 16777114;
}
